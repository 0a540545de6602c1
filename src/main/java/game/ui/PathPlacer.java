/*
 * Places marker sprites on the level's free path slots and finds the slot nearest a world point.
 * Each indexTable entry packs a slot position, with signed x in the low 16 bits and signed y in
 * the high 16 bits. queueSprites rebuilds the sprite batch with one marker per slot that no
 * enemy's counter points at, then flushes it.
 */
package game.ui;

import app.levels.SpriteBatcher;
import app.render.TileBatch;

public final class PathPlacer {
	public SpriteBatcher buffer;
	public Arena level;
	public int posY;
	public int posX;

	public final void queueSprites(int colorTint) {
		SpriteBatcher batch = buffer;
		// The batch is emptied first. direction acts as the write index, and the dirty range
		// starts inverted so the first write sets both ends.
		batch.direction = 0;
		batch.dirty = false;
		batch.dirtyFrom = Integer.MAX_VALUE;
		batch.dirtyTo = Integer.MIN_VALUE;

		TileMap cfg = level.mapData;
		int spriteFrame = TileBatch.batches[28].cellKey(3);
		int[] tileData = cfg.indexTable;
		int mapSize = tileData.length;

		for (int tileIdx = 0; tileIdx < mapSize; tileIdx++) {
			Arena level = this.level;
			ShooterUnit[] entities = level.enemies;
			int entCount = level.enemyCount;
			int k = 0;
			ShooterUnit foundUnit = null;
			// This is a linear search per slot, so the cost grows with slots times enemies. The
			// first enemy whose counter equals the slot index marks that slot as occupied.
			while (k < entCount) {
				ShooterUnit current = entities[k];
				if (current.counter == tileIdx) {
					foundUnit = current;
					break;
				}
				k++;
			}
			// Only slots without a unit get a marker sprite
			if (foundUnit == null) {
				int packedXY = tileData[tileIdx];
				int tileX = (short)packedXY;
				int tileY = (short)(packedXY >> 16);
				SpriteBatcher target = buffer;
				short[] fd = target.atlas.cellData;
				int base = spriteFrame * 4;
				short w = fd[base + 2];
				short h = fd[base + 3];
				int halfW = w / 2;
				int halfH = h / 2;
				int adjX = tileX & 0xFFFF;
				// Example: packed 0x00C80064 gives x 100 and y 200, which is stored as 80 in the
				// low half and 100 in the high half.
				int adjY = (tileY - 120) & 0xFFFF;
				int i = target.direction;
				target.direction = i + 1;
				// low half holds y - 120, high half holds x
				target.packedX[i] = adjY | (adjX << 16);
				target.packedY[i] = (halfW << 16) | halfH;
				target.directions[i] = (byte)0;
				target.tints[i] = colorTint;
				target.frames[i] = (short)spriteFrame;
				target.dirty = true;
				int minDirty = target.dirtyFrom;
				target.dirtyFrom = i < minDirty ? i : minDirty;
				int maxDirty = target.dirtyTo;
				target.dirtyTo = i > maxDirty ? i : maxDirty;
				short bucketIdx = target.extraValues[i];
				target.extraIndices[bucketIdx] = (short)i;
			}
		}
		buffer.flush();
	}

	/**
	 * Returns the index of the slot whose x is closest to worldX. The slot must be within 50
	 * pixels horizontally, with worldY from tileY - 200 up to tileY. Ties keep the earlier slot,
	 * and -1 means no slot qualified.
	 */
	public final int findNearestSlot(int worldX, int worldY) {
		TileMap cfg = level.mapData;
		int[] tileData = cfg.indexTable;
		int mapSize = tileData.length;
		int bestDist = Integer.MAX_VALUE;
		int bestIdx = -1;

		for (int i = 0; i < mapSize; i++) {
			int packedXY = tileData[i];
			int tileX = (short)packedXY;
			int tileY = (short)(packedXY >> 16);
			int dx = Math.abs(worldX - tileX);
			int dy = worldY - (tileY - 120);
			if (dx <= 50 && dy >= -80 && dy <= 120 && dx < bestDist) {
				bestDist = dx;
				bestIdx = i;
			}
		}

		return bestIdx;
	}
}
