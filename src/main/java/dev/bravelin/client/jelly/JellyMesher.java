package dev.bravelin.client.jelly;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Turns the jelly scene into one vertex and index buffer, relative to the
 * camera.
 *
 * <p>Only exposed faces are meshed, as rounded boxes whose edges bevel
 * off where the neighbouring block is not the same jelly. Awake blocks
 * get extra subdivisions and are bent by their sampled displacement;
 * blocks beyond the LOD distance drop the inner bevel samples.
 */
final class JellyMesher {

    /**
     * Per vertex: camera-relative position, normal, rest position, material code, sky light and
     * block light, in that order, as emitFace writes them.
     */
    static final int FLOATS_PER_VERTEX = 12;

    /** Rounding radius of exposed edges. */
    private static final float BEVEL = 0.075F;
    /**
     * Compared with the squared camera distance of the block's corner, so far means beyond 40
     * blocks.
     */
    private static final double LOD_DISTANCE_SQ = 40.0 * 40.0;

    private static final int N = 4; // subdivisions per axis of an awake face
    /**
     * SIDE is N + 1. The displacement grid holds SIDE cubed corners of three floats each, 375
     * floats in all.
     */
    private static final int SIDE = 5; // grid corners per axis

    /** Offset used to sample the displacement gradient. */
    private static final float GRADIENT_STEP = 0.25F;

    /**
     * Sample positions along a face's in-plane axes. Indexed by low edge
     * exposed, high edge exposed, awake and far.
     */
    private static final float[][][][][] POINTS = new float[2][2][2][2][];

    static {
        // Each table runs in ascending order from 0 to 1, so every quad of the face grid keeps one
        // winding. With both edges exposed, awake and near, the table is 0, 0.0225, 0.0465, 0.075,
        // 0.25, 0.5, 0.75, 0.925, 0.9535, 0.9775, 1, which fills all 11 slots. Far drops the two
        // inner bevel samples on each side.
        for (int lo = 0; lo < 2; lo++) {
            for (int hi = 0; hi < 2; hi++) {
                for (int awake = 0; awake < 2; awake++) {
                    for (int far = 0; far < 2; far++) {
                        // Fixed capacity: 1 left corner + up to 3 bevel +
                        // up to 3 bend + 3 bevel + 1 right corner.
                        final float[] points = new float[11];
                        int count = 0;
                        points[count++] = 0.0F;
                        if (lo == 1) {
                            if (far == 0) {
                                points[count++] = 0.0225F;
                                points[count++] = 0.0465F;
                            }
                            points[count++] = BEVEL;
                        }
                        if (awake == 1) {
                            for (int k = 1; k < N; k++) {
                                points[count++] = (float) k / N;
                            }
                        }
                        if (hi == 1) {
                            points[count++] = 1.0F - BEVEL;
                            if (far == 0) {
                                points[count++] = 0.9535F;
                                points[count++] = 0.9775F;
                            }
                        }
                        points[count++] = 1.0F;
                        POINTS[lo][hi][awake][far] = Arrays.copyOf(points, count);
                    }
                }
            }
        }
    }

    private float[] vertices = new float[(1 << 13) * FLOATS_PER_VERTEX];
    private int[] indices = new int[(1 << 13) * 6];
    private int vertexCount;
    private int indexCount;

    /**
     * Grid corner (i, j, k) starts at ((i * SIDE + j) * SIDE + k) * 3. The grid is refilled only
     * for awake blocks.
     */
    private final float[] displacement = new float[SIDE * SIDE * SIDE * 3];
    /**
     * Scratch state shared by round, bend and displace, so one mesher must not build on two
     * threads at once.
     */
    private final float[] lo = new float[3];
    private final float[] hi = new float[3];
    private final float[] q = new float[3];
    private final float[] rest = new float[3];
    private final float[] normal = new float[3];
    private final float[] sample = new float[3];
    private final float[] gradient = new float[6];
    private final BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();

    /**
     * These arrays are live and a later build may replace them. Only the first vertexCount
     * vertices and indexCount indices are valid.
     */
    float[] vertices() {
        return vertices;
    }

    int[] indices() {
        return indices;
    }

    int vertexCount() {
        return vertexCount;
    }

    int indexCount() {
        return indexCount;
    }

    /** Meshes the scene relative to the given camera. */
    void build(ClientLevel level, double cameraX, double cameraY, double cameraZ, float partialTicks) {
        vertexCount = 0;
        indexCount = 0;
        for (int i = 0; i < JellyScene.count(); i++) {
            final BlockPos pos = BlockPos.of(JellyScene.position(i));
            final JellyField.Material material = JellyScene.material(i);
            final boolean carried = JellyScene.carried(i);
            int exposed = 0;
            // Bit d of exposed is set for the direction with ordinal d.
            for (Direction dir : Direction.values()) {
                neighbour.setWithOffset(pos, dir);
                // A face is exposed where the neighbour is anything but the
                // same jelly in the same travel state.
                if (JellyField.jellyAt(level, neighbour) != material
                        || JellyField.isMoving(level, neighbour) != carried) {
                    exposed |= 1 << dir.ordinal();
                }
            }
            if (exposed == 0) {
                continue; // buried deep in a blob
            }

            final boolean awake = JellyField.isAwake(pos);
            if (awake) {
                // When the block is asleep the grid still holds an earlier block's values, but it
                // is read only when awake.
                JellyField.sampleBlock(pos, partialTicks, displacement);
            }
            // The camera is subtracted in double before the values are narrowed to float, which
            // keeps precision far from the origin.
            final double baseX = pos.getX() - cameraX + JellyScene.offset(i, 0);
            final double baseY = pos.getY() - cameraY + JellyScene.offset(i, 1);
            final double baseZ = pos.getZ() - cameraZ + JellyScene.offset(i, 2);
            final boolean far = baseX * baseX + baseY * baseY + baseZ * baseZ > LOD_DISTANCE_SQ;

            for (int axis = 0; axis < 3; axis++) {
                // Exposed sides are inset by BEVEL so that round can push the surface back out by
                // it. Sides against matching jelly stay on the block face so the two surfaces
                // meet.
                lo[axis] = isExposed(exposed, axis, false) ? BEVEL : 0.0F;
                hi[axis] = isExposed(exposed, axis, true) ? 1.0F - BEVEL : 1.0F;
            }

            final int light = JellyScene.light(i);
            // Packed light keeps sky level in bits 20 to 23 and block level in bits 4 to 7. Each
            // 0..15 level is scaled to 0..1, so 15 gives 1.0.
            final float sky = ((light >> 20) & 0xF) / 15.0F;
            final float block = ((light >> 4) & 0xF) / 15.0F;
            // Block position mod 1024, added to the undisplaced rest
            // position of each vertex.
            final int restX = pos.getX() & 0x3FF;
            final int restY = pos.getY() & 0x3FF;
            final int restZ = pos.getZ() & 0x3FF;
            // Only exposed faces are emitted.
            for (int axis = 0; axis < 3; axis++) {
                for (int side = 0; side < 2; side++) {
                    if (isExposed(exposed, axis, side == 1)) {
                        // Material and facing share one float: material ordinal 1 with facing 3
                        // gives 7.
                        emitFace(exposed, axis, side == 1, awake, far, (float) baseX, (float) baseY, (float) baseZ,
                                restX, restY, restZ, material.ordinal() + 2 * JellyScene.facing(i), sky, block);
                    }
                }
            }
        }
    }

    private static boolean isExposed(int exposed, int axis, boolean positive) {
        final Direction dir = Direction.fromAxisAndDirection(
                Direction.Axis.values()[axis], positive ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
        return (exposed & (1 << dir.ordinal())) != 0;
    }

    private void emitFace(int exposed, int k, boolean positive, boolean awake, boolean far,
            float baseX, float baseY, float baseZ, int restX, int restY, int restZ, int material,
            float sky, float block) {
        // The cyclic order makes a × b point along +k. The i-then-j quad order therefore faces
        // outward on the positive side and is reversed on the negative side.
        final int a = (k + 1) % 3;
        final int b = (k + 2) % 3;
        // Exposed edges get bevel samples; an edge against a neighbour runs
        // straight to the corner.
        final float[] us = POINTS[isExposed(exposed, a, false) ? 1 : 0][isExposed(exposed, a, true) ? 1 : 0][awake ? 1 : 0][far ? 1 : 0];
        final float[] vs = POINTS[isExposed(exposed, b, false) ? 1 : 0][isExposed(exposed, b, true) ? 1 : 0][awake ? 1 : 0][far ? 1 : 0];
        final int nu = us.length;
        final int nv = vs.length;

        // Reserve before reading the arrays into locals, because growing replaces them.
        reserve(nu * nv, (nu - 1) * (nv - 1) * 6);
        final int first = vertexCount;
        for (int i = 0; i < nu; i++) {
            for (int j = 0; j < nv; j++) {
                q[k] = positive ? 1.0F : 0.0F;
                q[a] = us[i];
                q[b] = vs[j];
                round();
                float px = rest[0];
                float py = rest[1];
                float pz = rest[2];
                if (awake) {
                    bend();
                    px += sample[0];
                    py += sample[1];
                    pz += sample[2];
                }
                final int o = vertexCount * FLOATS_PER_VERTEX;
                final float[] v = vertices;
                v[o] = baseX + px;
                v[o + 1] = baseY + py;
                v[o + 2] = baseZ + pz;
                v[o + 3] = normal[0];
                v[o + 4] = normal[1];
                v[o + 5] = normal[2];
                v[o + 6] = restX + rest[0];
                v[o + 7] = restY + rest[1];
                v[o + 8] = restZ + rest[2];
                v[o + 9] = material;
                v[o + 10] = sky;
                v[o + 11] = block;
                vertexCount++;
            }
        }
        final int[] idx = indices;
        int n = indexCount;
        for (int i = 0; i < nu - 1; i++) {
            for (int j = 0; j < nv - 1; j++) {
                // Vertices are stored row-major, with i along a, j along b and nv vertices per
                // row.
                final int v00 = first + i * nv + j;
                final int v10 = v00 + nv;
                final int v11 = v10 + 1;
                final int v01 = v00 + 1;
                if (positive) {
                    idx[n++] = v00;
                    idx[n++] = v10;
                    idx[n++] = v11;
                    idx[n++] = v00;
                    idx[n++] = v11;
                    idx[n++] = v01;
                } else {
                    idx[n++] = v00;
                    idx[n++] = v11;
                    idx[n++] = v10;
                    idx[n++] = v00;
                    idx[n++] = v01;
                    idx[n++] = v11;
                }
            }
        }
        indexCount = n;
    }

    /**
     * The rounded-box descriptor: find the nearest point of the inset box
     * to q, take the direction from it as the outward normal, and place the
     * rest point at distance BEVEL along it. Corners get the spherical
     * octant, edges the cylinder quadrant, and the face interiors stay flat.
     */
    private void round() {
        // q lies on an exposed face, where the face axis is inset by BEVEL, so len is at least
        // BEVEL and never zero. The rest point is the nearest point plus BEVEL times the normal.
        // In the interior of a +X face, c = (0.075, 0, 0) and pull is 0, so rest equals q. At an
        // all-exposed corner (1, 1, 1), len is about 0.130 and each rest coordinate is about
        // 0.968.
        final float cx = q[0] - Math.clamp(q[0], lo[0], hi[0]);
        final float cy = q[1] - Math.clamp(q[1], lo[1], hi[1]);
        final float cz = q[2] - Math.clamp(q[2], lo[2], hi[2]);
        final float len = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        normal[0] = cx / len;
        normal[1] = cy / len;
        normal[2] = cz / len;
        final float pull = BEVEL / len - 1.0F;
        rest[0] = q[0] + cx * pull;
        rest[1] = q[1] + cy * pull;
        rest[2] = q[2] + cz * pull;
    }

    /**
     * Samples the displacement at the rest point into {@code sample} and
     * tilts the normal by the tangential gradient of the displacement's
     * normal component.
     */
    private void bend() {
        final float rx = rest[0];
        final float ry = rest[1];
        final float rz = rest[2];
        final float nx = normal[0];
        final float ny = normal[1];
        final float nz = normal[2];
        final float[] grad = gradient;
        for (int axis = 0; axis < 3; axis++) {
            // Step forward unless that leaves the block, then step back.
            final float step = rest[axis] + GRADIENT_STEP <= 1.0F ? GRADIENT_STEP : -GRADIENT_STEP;
            displace(axis == 0 ? rx + step : rx, axis == 1 ? ry + step : ry, axis == 2 ? rz + step : rz);
            grad[axis] = nx * sample[0] + ny * sample[1] + nz * sample[2];
            grad[axis + 3] = step;
        }
        displace(rx, ry, rz);
        final float along = nx * sample[0] + ny * sample[1] + nz * sample[2];
        // Forward or backward difference, along each axis, of the displacement's normal component.
        float gx = (grad[0] - along) / grad[3];
        float gy = (grad[1] - along) / grad[4];
        float gz = (grad[2] - along) / grad[5];
        // Keep only the tangential part of the gradient.
        final float normalPart = gx * nx + gy * ny + gz * nz;
        gx -= normalPart * nx;
        gy -= normalPart * ny;
        gz -= normalPart * nz;
        // Subtracting the gradient, as for a height field, leans the normal away from rising
        // displacement.
        final float mx = nx - gx;
        final float my = ny - gy;
        final float mz = nz - gz;
        final float len = (float) Math.sqrt(mx * mx + my * my + mz * mz);
        normal[0] = mx / len;
        normal[1] = my / len;
        normal[2] = mz / len;
    }

    /** Trilinearly samples the displacement grid at a block-local point into {@code sample}. */
    private void displace(float x, float y, float z) {
        // Scale by N cells per block. Capping i0 at 3 keeps x = 1 in the last cell with fx = 1, so
        // i0 + 1 never passes SIDE - 1.
        final float gx = Math.clamp(x * N, 0.0F, N);
        final float gy = Math.clamp(y * N, 0.0F, N);
        final float gz = Math.clamp(z * N, 0.0F, N);
        final int i0 = Math.min((int) gx, 3);
        final int j0 = Math.min((int) gy, 3);
        final int k0 = Math.min((int) gz, 3);
        final float fx = gx - i0;
        final float fy = gy - j0;
        final float fz = gz - k0;
        float sx = 0.0F;
        float sy = 0.0F;
        float sz = 0.0F;
        final float[] d = displacement;
        for (int corner = 0; corner < 8; corner++) {
            final int ci = corner & 1;
            final int cj = (corner >> 1) & 1;
            final int ck = (corner >> 2) & 1;
            final float w = (ci == 1 ? fx : 1.0F - fx) * (cj == 1 ? fy : 1.0F - fy) * (ck == 1 ? fz : 1.0F - fz);
            if (w != 0.0F) {
                final int idx = (((i0 + ci) * SIDE + (j0 + cj)) * SIDE + (k0 + ck)) * 3;
                sx += d[idx] * w;
                sy += d[idx + 1] * w;
                sz += d[idx + 2] * w;
            }
        }
        sample[0] = sx;
        sample[1] = sy;
        sample[2] = sz;
    }

    private void reserve(int moreVertices, int moreIndices) {
        if ((vertexCount + moreVertices) * FLOATS_PER_VERTEX > vertices.length) {
            // Each growth at least doubles the array, so copying costs amortised constant time per
            // face.
            vertices = Arrays.copyOf(vertices, Math.max(vertices.length * 2, (vertexCount + moreVertices) * FLOATS_PER_VERTEX));
        }
        if (indexCount + moreIndices > indices.length) {
            indices = Arrays.copyOf(indices, Math.max(indices.length * 2, indexCount + moreIndices));
        }
    }
}
