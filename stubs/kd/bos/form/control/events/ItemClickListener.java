// Stand-in for the host platform: receives toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
