package com.mivorio.dev931669.app1066522;

// What a bound row does on a tap and on a long press (the list adapter implements it).
public interface ItemListener {
    void onItemClick(ItemViewModel item);

    /**
     * Returns true when the long press was consumed.
     */
    boolean onItemLongClick(ItemViewModel item);
}
