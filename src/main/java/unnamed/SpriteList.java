/*
 * Keeps up to ten actors in a packed array and updates and draws them in slot order, removing
 * actors with spriteId 99 once their animation has finished.
 */
package unnamed;

public final class SpriteList {

   Actor[] slots = new Actor[10];
   int count = 0;


   /**
    * Fills the first empty slot; with all ten taken, the actor is not added and count is
    * unchanged.
    */
   public final void add(Actor actor) {
      if(this.slots != null) {
         for(int i = 0; i < 10; ++i) {
            if(this.slots[i] == null) {
               this.slots[i] = actor;
               ++this.count;
               break;
            }
         }

      }
   }

   /**
    * Shifts the following actors left up to the first empty slot so the array stays packed; count
    * drops even if the slot was already empty.
    */
   public final void removeAt(int index) {
      if(this.slots != null) {
         if(index >= 0 && index < 10) {
            --this.count;

            for(int i = index; i < 10; ++i) {
               this.slots[i] = null;
               if(i + 1 >= 10 || this.slots[i + 1] == null) {
                  break;
               }

               this.slots[i] = this.slots[i + 1];
            }

         }
      }
   }

   public final void remove(Actor actor) {
      if(this.slots != null) {
         if(actor != null) {
            int found = -1;

            for(int i = 0; i < 10; ++i) {
               // Every matching slot is deactivated, but only the last match is removed.
               if(actor == this.slots[i]) {
                  found = i;
                  actor.setActive(false);
               }
            }

            if(found >= 0) {
               this.removeAt(found);
            }

         }
      }
   }

   public final void update() {
      for(int i = 0; i < 10; ++i) {
         if(this.slots[i] != null) {
            if(this.slots[i].spriteId == 99 && this.slots[i].getAnimation().isFinished()) {
               this.slots[i].setActive(false);
               // The next actor shifts into slot i and the loop then moves past it, so that actor
               // is not updated this frame.
               this.removeAt(i);
            } else {
               this.slots[i].update();
            }
         }
      }

   }

   public final void render(int x, int y) {
      for(int i = 0; i < 10; ++i) {
         if(this.slots[i] != null) {
            this.slots[i].render(x, y);
         }
      }

   }
}
