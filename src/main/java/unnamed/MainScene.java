/*
 * Runs the bottom action bar for platform 10. onEnter builds the ActionPanel, onUpdate turns key
 * input into slot use, and handleTouch maps taps on the panel's hit boxes to the same actions.
 * paintScreen draws the panel, a hit-point bar and a profession icon. Slots come from
 * BuffManager.slots, read as pages of seven chosen by panel.index. Keys, touch and painting all
 * share that page index. onEnter must run first, as it creates panel and slotPositions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bottom action bar shown while GameConfig.platform is 10; the constructor registers the newest
 * object as the shared instance, so creating another replaces it.
 */
public final class MainScene extends UiScreen {
   private ActionPanel panel;
   public static MainScene instance;
   private int[] slotPositions;

   public MainScene(boolean flag) {
      this.dirty = true;
      instance = this;
   }

   public final void onExit() {
   }

   public final void onKey(int key) {
   }

   public final void paintScreen(Graphics graphics) {
      if(GameConfig.platform == 10) {
         if(GameState.instance == null) {
            return;
         }

         // Each paint points the panel at the current slots and makes it the Sprite renderer until
         // the icon step clears it.
         this.panel.items = BuffManager.slots;
         Sprite.renderer = this.panel;
         graphics.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
         this.panel.menu.paint(graphics);
         Image barImage;
         if((barImage = GameResources.uiModel.images[0].getFrame(29)) != null && GameState.instance != null) {
            int barWidth = barImage.getWidth();
            int hp = GameState.instance.hp;
            int maxHp = GameState.instance.maxHp;
            // Over 10000, both sides are divided by 1000, keeping the ratio while shrinking hp *
            // 411: 25000 of 50000 becomes 25 of 50.
            if(hp > 10000) {
               hp /= 1000;
               maxHp /= 1000;
            }

            // the bar is clipped to the share of hit points left
            if((hp *= 411) != 0) {
               // Clip width is hp * 411 / maxHp from x 128, so a full bar is 411 wide; 500 of 1000
               // gives 205.
               graphics.setClip(128, 0, hp / maxHp, MainGameCanvas.screenHeight);
            } else {
               graphics.setClip(128, 0, 0, MainGameCanvas.screenHeight);
            }

            // Tiles the image from x 128 to 110 pixels short of the right edge, left-bottom
            // anchored (36) three pixels above the bottom.
            for(int x = 128; x < MainGameCanvas.screenWidth - 110; x += barWidth) {
               graphics.drawImage(barImage, x, MainGameCanvas.screenHeight - 3, 36);
            }
         }

         // Height is reset to MainGameCanvas.screenWidth, so on a portrait screen the clip stops above the
         // bottom.
         graphics.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenWidth);
         this.panel.background.paint(graphics, 360, MainGameCanvas.screenHeight >> 1, 20, false);
         // Uses GameState.instance without a null check; the early return above covers only the
         // start of painting.
         if(GameState.instance.tradeMode == 1) {
            Animation animation;
            (animation = GameResources.getAnimation(GameResources.ANIM_AUTO_ATTACK)).advance();
         }

         Sprite.renderer = null;
         IconRenderer.drawIcon(GameResources.SLOT_SYS_ICON, graphics, 23, 45, -1, 20, EquipB.mapProfession(GameState.instance.subIndex), true);
      }
   }

   public final void onEnter() {
      if(GameConfig.platform == 10) {
         this.panel = new ActionPanel();
      }

      // Nine x positions 23 apart from 19; handleTouch only checks that this array is non-empty,
      // so touches are refused until onEnter runs.
      this.slotPositions = new int[9];

      for(int i = 0; i < 9; ++i) {
         this.slotPositions[i] = 19 + i * 23;
      }

   }

   public final void onUpdate() {
      if(GameConfig.platform == 10) {
         // Input 21 switches page only when input 20 did not already advance it.
         if(KeyState.consumeKey(20, true)) {
            this.panel.nextPage();
         } else {
            if(KeyState.consumeKey(21, true)) {
               ActionPanel.switchPage();
            }
         }

         // Pages hold seven slots, so 14 slots give pages 0 and 1; any higher index, or no slots,
         // resets to page 0.
         if(BuffManager.slots == null) {
            this.panel.index = 0;
         } else if(this.panel.index >= BuffManager.slots.length / 7) {
            this.panel.index = 0;
         }

         // count down the remaining wait of every slot
         if(BuffManager.slots != null) {
            for(int i = 0; i < BuffManager.slots.length; ++i) {
               ItemSlot slot;
               if((slot = BuffManager.slots[i]) != null) {
                  if(slot.barValue > 0) {
                     --slot.barValue;
                  }
               }
            }
         }

         ItemSlot[] slots;
         if((slots = BuffManager.slots) != null) {
            // Keys 2 to 8 read inputs 13 to 19 and pick the seven slots of the current page: key 4
            // on page 1 gives slot 4 - 2 + 7 = 9.
            for(int key = 2; key < 9; ++key) {
               if(this.checkInput(key + 11, false) && slots.length > key - 2) {
                  ItemSlot slot = null;
                  if(GameConfig.platform == 10) {
                     slot = slots[key - 2 + this.panel.index * 7];
                  }

                  if(slot != null) {
                     // Every input but 16 (key 5) is checked again with true before use.
                     if(key != 5) {
                        this.checkInput(key + 11, true);
                     }

                     useItem(slot, (byte)(key + 11));
                  }
               }
            }
         }
      }

   }

   public final boolean handleTouch(int x, int y) {
      if(this.slotPositions != null && this.slotPositions.length != 0) {
         ItemSlot[] slots = BuffManager.slots;
         if(GameConfig.platform == 10) {
            if(this.panel == null) {
               return false;
            }

            for(int i = 0; i < this.panel.slotPositions.length; ++i) {
               int[][] hitBoxes = this.panel.slotPositions;
               int offsetX = 0;
               int extraWidth = 0;
               // Boxes 12 to 15 match within distance 30 of their point, and each sets a pair of
               // downMask bits: 0-1, 2-3, 4-5, 6-7.
               if(i > 11 && GraphicUtil.isWithinDistance(x, y, hitBoxes[i][0], hitBoxes[i][1], 30)) {
                  switch(i) {
                  case 12:
                     KeyState.downMask |= 3L;
                     break;
                  case 13:
                     KeyState.downMask |= 12L;
                     break;
                  case 14:
                     KeyState.downMask |= 48L;
                     break;
                  case 15:
                     KeyState.downMask |= 192L;
                  }

                  return true;
               }

               // Boxes 0 to 6 are widened by 10 pixels on each side.
               if(i <= 6) {
                  offsetX = 10;
                  extraWidth = 20;
               }

               if(i <= 11 && GraphicUtil.isPointInRect(x, y, hitBoxes[i][0] - offsetX, hitBoxes[i][1], IconRenderer.cellWidth + extraWidth, IconRenderer.cellHeight)) {
                  switch(i) {
                  case 7:
                     this.panel.nextPage();
                     break;
                  case 8: // the main menu, as LSK opens it (MainMenuScreen.onUpdate)
                  case 9:
                     KeyState.downMask |= 786432L;
                     break;
                  case 10:
                     ActionPanel.switchPage();
                     break;
                  case 11:
                     UiManager.openUI("UIChat");
                     break;
                  default:
                     // Boxes 0 to 6 use slot i of the current page with input i + 13, as key i + 2
                     // does in onUpdate.
                     if(slots != null && slots.length > i) {
                        ItemSlot slot;
                        if((slot = slots[i + this.panel.index * 7]) != null) {
                           useItem(slot, (byte)(i + 2 + 11));
                        }

                     }
                  }

                  return true;
               }
            }

            // A tap in the 50 by 50 square at 36, 280 is reported handled with no action.
            if(GraphicUtil.isPointInRect(x, y, 36, 280, 50, 50)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Resets PathNavigator for every slot. Kind 0 then goes to SkillManager, 1 to GameItemManager
    * and 2 to HorseManager; other kinds stop there.
    */
   private static void useItem(ItemSlot slot, byte key) {
      if(slot == null) {
         return;
      }

      PathNavigator.reset();
      Skill skill;
      switch(slot.kind) {
      case 0:
         GameState.pendingAction = 2;
         if(SkillManager.skillFlag <= 0 && slot.barValue <= 0) {
            // While barMax is 0, the bar is first loaded from the learned skill record;
            // pendingAction is already 2 even if nothing is cast.
            if(slot.barMax == 0 && (skill = SkillManager.findLearnedSkill(slot.itemId)) != null) {
               slot.loadFromRecord(skill);
            }

            if(SkillManager.canCastSkill(slot, slot.itemId, key)) {
               SkillManager.castSkillToTarget(slot.itemId);
               return;
            }

            // A refused cast clears the wait and passes the slot to BuffManager.propagateToPeers.
            slot.barValue = 0;
            BuffManager.propagateToPeers(slot);
         }
         break;
      case 1:
         if(slot.barValue <= 0) {
            if(slot.stackCount <= 0) {
               GameState.instance.messageSink.showMessage("物品用完了");
               return;
            }

            Item item;
            if((item = GameItemManager.findItem(slot.category, slot.itemId)) == null) {
               GameState.instance.messageSink.showMessage("物品用完了");
               return;
            }

            if(slot.barMax == 0) {
               slot.loadFromItem((Object)item);
            }

            GameItemManager.discardItem(item.slot);
         }
         break;
      case 2:
         ItemData horse;
         if((horse = HorseManager.findHorse(slot.itemId)) == null) {
            UiManager.createPopup("坐骑已放生", 3000);
            return;
         }

         // The horse list is requested when isRidingHorse holds for the horse's quality; otherwise
         // the horse is ridden.
         if(HorseManager.isRidingHorse(horse.quality)) {
            HorseManager.requestHorseList();
         } else {
            HorseManager.rideHorse(horse);
         }
      }

   }
}
