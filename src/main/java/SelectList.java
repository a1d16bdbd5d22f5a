/**
 * List widget whose items, checked items, position and arrows are set through subclass
 * implementations.
 */
public abstract class SelectList extends ListState
{
    public SelectList() {
    }
    
    public SelectList(final int width, final int height) {
        super(width, height);
    }
    
    public abstract void setContent(String[] items, int x, int y, int count, boolean truncate);
    
    public abstract void setChecked(int index);
    
    public abstract void setItem(String text, int index);
    
    public abstract void setCenterY(int y);
    
    public abstract int getListHeight();
    
    public abstract void setArrowsShown(boolean showUp, boolean showDown);
}
