/*
 * Builds and uploads the geometry for the rounded caps of the press highlight into a
 * CircleRenderer. It uses a 40-vertex buffer and a 114-index buffer that forms 38 triangles.
 * Widget.drawScrollbar sets size and schedules this task when startIndex differs from the widget
 * height, and it draws the caps once they match.
 */
package app.ui;

import app.draw.CircleRenderer;
import app.runtime.RuntimeBase;
import mojo.Base;
import mojo.GeometryData;
import mojo.Graphics;

public final class RingRenderer extends Base {
    public final CircleRenderer circle;
    public int size;

    public RingRenderer() {
        circle = new CircleRenderer();
    }

    @Override
    public final void run() {
        // Rebuilds the rounded cap geometry for the requested height
        final int size = this.size, hole = size / 3;
        final CircleRenderer c = circle;
        // The geometry objects and GPU buffers are created once and then overwritten on each
        // rebuild.
        if (c.fanGeometry == null) {
            c.fanGeometry = new GeometryData();
            c.fanGeometry.allocate(40, 2);
        }
        GeometryData fan = c.fanGeometry;
        // For size 30, hole and radius are 10 and bottom is 20; vertex 0 centres the top arc and
        // vertex 20 the bottom arc.
        final float radius = hole, bottom = size - hole;
        fan.setVertex(0, 0.0F, radius, 0, 0);
        fan.setVertex(20, 0.0F, bottom, 0, 0);
        int j = 21, k = 1;
        // Eighteen steps of 5 degrees fill vertices 1..18 of the top arc and 21..38 of the bottom
        // arc; the two lines that follow close each arc at 90 degrees.
        for (int i = 0; i < 90; i += 5, j++, k++) {
            final double angle = RuntimeBase.degreesToRadians(i);
            final float cos = (float) Math.cos(angle) * radius,
                        sin = (float) Math.sin(angle) * radius;
            fan.setVertex(k, 0.0F + sin, -cos + radius, 0, 0);
            fan.setVertex(j, cos + 0.0F, sin + bottom, 0, 0);
        }
        fan.setVertex(k, 0.0F + radius, radius, 0, 0);
        fan.setVertex(j, 0.0F, bottom + radius, 0, 0);
        // Buffer sizes must match the 40 vertices and 114 indices allocated above.
        if (c.vertexBuffer == null) c.vertexBuffer = Graphics.createVertexBuffer(40, 2, false);
        c.vertexBuffer.upload(fan, 0, 0, 40);

        // Build ring geometry
        if (c.ringGeometry == null) {
            c.ringGeometry = new GeometryData();
            c.ringGeometry.allocate(114, 0);
        }
        GeometryData ring = c.ringGeometry;
        CircleRenderer.buildFanIndices(ring, 0, 0);
        ring.setTriangle(54, 0, 20, 19);
        ring.setTriangle(57, 20, 19, 21);
        CircleRenderer.buildFanIndices(ring, 20, 20);
        if (c.indexBuffer == null) c.indexBuffer = Graphics.createVertexBuffer(114, 0, false);
        c.indexBuffer.upload(ring, 0, 0, 114);
        // Records the height just built, which drawScrollbar compares with the widget height to
        // detect stale geometry.
        c.startIndex = size;
        c.segmentCount = 38;

    }
}
