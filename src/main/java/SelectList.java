/**
 * List widget whose item texts, size, flags and selected index are set through subclass
 * implementations.
 */
public abstract class SelectList extends ListState
{
    public SelectList() {
    }
    
    public SelectList(final int first, final int second) {
        super(first, second);
    }
    
    public abstract void setContent(String[] texts, int centerX, int centerY, int width, boolean isHorizontal);
    
    public abstract void setSize(int maxChars);
    
    public abstract void setItem(String text, int index);
    
    public abstract void setIndex(int index);
    
    public abstract int getIndex();
    
    public abstract void setFlags(boolean first, boolean second);
}
