import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
    /**
     * Stays -1 unless a subclass passes a value to the constructor.
     */
    public int state = -1;
    public int frame = 0;
    
    public Widget() {
    }

    public Widget(final int n) {
        this.state = n;
    }
    
    public abstract void tick();
    
    public abstract void loadSprites();
    
    public abstract void paint(final Graphics p0);
    
    public abstract void handleInput(final int p0);
}
