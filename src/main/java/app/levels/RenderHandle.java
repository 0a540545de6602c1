package app.levels;

import game.Cell;
import geom.AffineTransform;
import mojo.Texture;
import mojo.VertexBuffer;

/**
 * A board's background batch: the tile clips, their vertex buffer (texture), the shared quad index
 * buffer (mesh) and the atlas page drawn from (source).
 */
public final class RenderHandle {
   public Cell[] cells;
   public int count;
   public final AffineTransform transform = new AffineTransform();
   public VertexBuffer texture;
   public VertexBuffer mesh;
   public Texture source;
}
