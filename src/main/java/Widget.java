import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
    /**
     * The font index; stays -1 unless a subclass passes a value to the constructor.
     */
    public int font = -1;
    public int frame = 0;
    
    public Widget() {
    }

    public Widget(final int font) {
        this.font = font;
    }
    
    public abstract void tick();
    
    public abstract void loadSprites();
    
    public abstract void paint(final Graphics g);
    
    public abstract void handleInput(final int key);
}
