/*
 * Shows short-lived effects over actors: a selection icon, floating damage numbers, item and value
 * texts, and a boss health bar. addDamage fills a ring of 15 slots, and drawEffects draws every
 * active slot and advances its counter each call until the slot frees itself. Slot positions are
 * stored in world pixels and shifted by the camera only when drawn.
 */
package main;

import unnamed.BitmapFont;
import unnamed.Painter;

public final class EffectLayer {
	
	/**
	 * Fifteen rows indexed [slot][field]: 0 x, 1 y, 2 frame counter, 3 value shown, 4 type, 5
	 * active when 1 and free when 0.
	 */
	int[][] slots;

	/**
	 * Ring cursor for the next slot to fill; it also gates drawing, since drawEffects skips all
	 * slots while it is 0.
	 */
	int nextSlot = 0;

	/**
	 * Extra rise in pixels for type 0 numbers, indexed by the frame counter; its eight entries
	 * match the eight frames such slots live.
	 */
	private int[] iconOffsetsA = new int[]{
			0, 0, 21, 21, 22, 21, 21, 21
	};

	/**
	 * Ten entries because type 1 slots live ten frames before being freed.
	 */
	private int[] iconOffsetsB = new int[]{
			0, 0, 21, 21, 23, 20, 20, 20, 20, 20
	};

	private int[] iconOffsetsC = new int[]{
			0, 0, 21, 21, 23, 20, 20, 20
	};

	/**
	 * Upward drift for text effects: the text climbs 7 or 8 pixels a frame and holds at 45 on the
	 * last two frames.
	 */
	private int[] textOffsets = new int[]{
			0, 7, 15, 22, 30, 37, 45, 45
	};

	private int selectedIcon = -1;
	
	
	public EffectLayer() {
		this.selectedIcon = -1;
		this.slots = new int[15][6];
	}
	
	
	
	final void drawEffects(Actor actor) {
		Painter.prepare(Globals.graphics); // the actor's sprite left its last piece as the clip

		if (selectedIcon >= 0) {
			// Positions are 8-bit fixed point, so shifting by 8 gives whole pixels; the 27-pixel
			// icon is then drawn 13 pixels left and 21 pixels above that point.
			int x = (actor.posX >> 8) - Globals.cameraX;
			int y = (actor.posY >> 8) + actor.startY - Globals.cameraY;

			Painter.drawRegion(Globals.graphics, GameScreen.npcIcon, x - 13, y - 21, 27, 21, 27 * selectedIcon, 0);
		}

		if (nextSlot != 0) { 
			effects:
			for (int i = 0; i < slots.length; i++) {
				if (slots[i][5] != 1) continue;
				int slotType = slots[i][4];
				int frame = slots[i][2];
				int value = slots[i][3];
				int x = slots[i][0] - Globals.cameraX;
				int y = slots[i][1] - Globals.cameraY;
				
				switch (slotType) {
					case 0:
						switch (frame) {
							case 0:
							case 2:
								Painter.drawNumber(Globals.graphics, GameScreen.hitNumbers[0], value, x, y - 11 - iconOffsetsA[frame], 12, 11, 2, -1);
								break;
							default:
								Painter.drawNumber(Globals.graphics, GameScreen.hitNumbers[1], value, x, y - 11 - iconOffsetsA[frame], 12, 11, 2, -1);
								break;
						}
						break;

					case 1: 
						switch (frame) {
							case 0:
							case 2:
								Painter.drawNumber(Globals.graphics, GameScreen.hitNumbers[0], value, x, y - 11 - iconOffsetsB[frame], 12, 11, 2, -1);
								break;
							case 1:
								Painter.drawNumber(Globals.graphics, GameScreen.hitNumbers[1], value, x, y - 11 - iconOffsetsB[frame], 12, 11, 2, -1);
								break;
							default:
								// From frame 3, type 1 switches to a larger 14x16 digit sheet, so
								// it is raised 16 rather than 11 pixels.
								Painter.drawNumber(Globals.graphics, GameScreen.hitNumbers[2], value, x, y - 16 - iconOffsetsB[frame], 14, 16, 2, -1);
								break;
						}
						// Type 1 keeps its own lifetime and skips the shared counter code below:
						// after the draw at counter 9 the counter reaches 10 and the slot is
						// freed, giving ten drawn frames.
						if (++slots[i][2] <= 2) continue effects;
						if (slots[i][2] >= 10) {
							slots[i][2] = slots[i][5] = 0;
						}
						continue effects;
					case 2:
						Painter.drawNumber(Globals.graphics, GameScreen.hitNumbers[3], value, x, y - 15 - iconOffsetsC[frame], 13, 15, 2, -1);
						break;
					case 3:
						Painter.drawNumber(Globals.graphics, GameScreen.hitNumbers[4], value, x, y - 15 - iconOffsetsC[frame], 13, 15, 2, -1);
						break;
					case 4:
						if (GameData.isEquipment(value)) {
							if (GameData.getItemAttack(value) > 0) {
								Painter.drawString(Globals.graphics, StringTable.texts[134] + GameData.getItemName(value), 16670045, x, y - textOffsets[frame], 33);
							} else if (GameData.getItemDefense(value) > 0) {
								Painter.drawString(Globals.graphics, StringTable.texts[134] + GameData.getItemName(value), 6133503, x, y - textOffsets[frame], 33);
							} else {
								Painter.drawString(Globals.graphics, StringTable.texts[134] + GameData.getItemName(value), 15597476, x, y - textOffsets[frame], 33);
							}
						} else {
							Painter.drawString(Globals.graphics, StringTable.texts[134] + GameData.getItemName(value), 16776960, x, y - textOffsets[frame], 33);
						}
						break;
					case 5:
						Painter.drawString(Globals.graphics, StringTable.texts[134] + value + StringTable.texts[135], 65298, x, y - textOffsets[frame], 33);
						break;
					case 6:
						Painter.drawString(Globals.graphics, StringTable.texts[134] + value + "金币", 15597476, x, y - textOffsets[frame], 33);
						break;
					case 7:
					{
						if (GameData.hasLabel(value)) {
							String label = GameData.getLabel(value, 0, false);
							Painter.drawString(Globals.graphics, label, 10485922, x, y - textOffsets[frame], 33);
							
							break;
						}
						
						if (!GameData.isEquipment(value)) break;
						
						// w is half the text width plus the 16-pixel icon, so icon and text centre
						// on x together: text 64 pixels wide gives w = 40, the icon spans x-40 to
						// x-24 and the text runs from x-24 to x+40.
						int w = (BitmapFont.stringWidth(StringTable.texts[92] + GameData.getItemName(value)) + 16) >> 1;
						
						if (GameData.getItemAttack(value) > 0) {
							Painter.drawRegion(Globals.graphics, GameScreen.actorImages[65], x - w, y - textOffsets[frame] - 16, 16, 16, 112, 0);
							Painter.drawString(Globals.graphics, StringTable.texts[92] + GameData.getItemName(value), 16717334, x - w + 16, y - textOffsets[frame], 36);
						} else if (GameData.getItemDefense(value) > 0) {
							Painter.drawRegion(Globals.graphics, GameScreen.actorImages[65], x - w, y - textOffsets[frame] - 16, 16, 16, 80, 0);
							Painter.drawString(Globals.graphics, StringTable.texts[92] + GameData.getItemName(value), 6133503, x - w + 16, y - textOffsets[frame], 36);
						}
					} break;
				}
				
				// Shared lifetime for the other types: the slot is freed once the counter reaches
				// 8, after its eighth draw.
				if (++slots[i][2] <= 2) continue;
				if (slots[i][2] >= 8) {
					slots[i][2] = slots[i][5] = 0;
				}
			}
        }

        if (!Globals.scriptRunning && actor.showsBossBar && actor.spawnIndex == GameData.bossSpawnIndex) {
            Painter.drawImage(Globals.graphics, GameScreen.bossBloodImage, 25, 265);
            // Width scales to 150 pixels by integer division: 50 HP of a 200 maximum gives
            // 150*50/200 = 37 pixels.
            Painter.fillFramedRect(Globals.graphics, 45, 280, 150 * actor.hp / GameData.getEnemyMaxHp(actor.param, true), 3, new int[]{15533056});
            
        }

    }
	
	final void addDamage(Actor with, int value, boolean isB) {
        if (nextSlot >= slots.length) nextSlot = 0;
        
        int x = (with.posX >> 8) + (with.getBounds(false)[0] + with.getBounds(false)[2]) / 2;
        int y = (with.posY >> 8) + with.bounds[1];
        
        // If the cursor slot is still animating, the new value is dropped rather than overwriting
        // it.
        if (slots[nextSlot][5] != 0) {
            nextSlot++; // passed over: a nextSlot of 0 would stop the drawing that frees it
            return;
        }
         
        slots[nextSlot][0] = x;
        slots[nextSlot][1] = y;
        slots[nextSlot][2] = 0;
        slots[nextSlot][3] = value;
        slots[nextSlot][4] = isB ? 1 : 0;
        slots[nextSlot][5] = 1;
        
        nextSlot++;
        
    }
	
	
	/**
	 * 移除所有特效
	 */
	final void clearEffects() {
		
        for(int i=0; i<slots.length; ++i) {
            slots[i][5] = 0;
            nextSlot = 0;
        }

	}
	
	
	
	
	final void setSelected(int selected) {
		selectedIcon = selected;
	}
	
	

}
