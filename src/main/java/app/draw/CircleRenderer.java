/*
 * Draws a triangle fan from buffers that are prepared elsewhere. buildFanIndices writes the fan's
 * triangle indices. draw reuses the static transform, scaling x only by size, translating it to x
 * and y, and then draws segmentCount * 3 vertices with the bound buffers.
 */
package app.draw;

import geom.AffineTransform;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.VertexBuffer;

public final class CircleRenderer {

	// Writes 18 triangles fanning out from the center vertex.
	public static void buildFanIndices(GeometryData geom, int ringStart, int centerIdx) {
		// Each triangle takes three index slots, so the write position is ringStart * 3. Segment k
		// joins the center with centerIdx + k + 1 and centerIdx + k + 2, which means 19 vertices
		// must follow the center.
		int idxPos = ringStart * 3;
		int v = 1;
		for (int seg = 0; seg < 18; ++seg) {
			geom.setTriangle(idxPos, centerIdx, centerIdx + v, centerIdx + v + 1);
			idxPos += 3;
			++v;
		}
	}
	public GeometryData ringGeometry;
	public VertexBuffer vertexBuffer;
	public GeometryData fanGeometry;
	public VertexBuffer indexBuffer;
	public int startIndex;
	public int segmentCount;

	/**
	 * Every draw call overwrites this one instance, so values set on it do not last past the next
	 * draw.
	 */
	public static final AffineTransform sharedState = new AffineTransform();
	
	public void draw(int x, int y, int size) {
		AffineTransform transform = sharedState;
		transform.setScale(size, 1.0F);
		transform.m02 = x;
		transform.m12 = y;
		Graphics.setColor(0x111111);
		Graphics.bindTexture(null);
		Graphics.setTransform(transform);
		Graphics.bindIndexBuffer(indexBuffer);
		Graphics.bindVertexBuffer(vertexBuffer, 0);
		Graphics.drawArrays(4, 0, segmentCount * 3);
	}
}
