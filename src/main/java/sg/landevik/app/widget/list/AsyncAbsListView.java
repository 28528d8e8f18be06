/*
 * Contract for list views that are handed an ItemManager through a setter.
 */
package sg.landevik.app.widget.list;

public interface AsyncAbsListView {
	public void setItemManager(ItemManager itemManager);
}
