/*
 * Holds an index, label and amount; the constructor stores nothing.
 */
package unnamed;

final class ItemSlot2 {
   int index;
   String label;
   int amount;

   ItemSlot2(PlayerListScreen screen) {
   }
}
