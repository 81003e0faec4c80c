#version 430 core
// Bounds of every occupied voxel, and each voxel listed once when its count reaches uFilledCount.
layout(local_size_x = 256) in;
layout(std430, binding = 1) readonly buffer Positions { vec4 positions[]; };
layout(std430, binding = 11) buffer Occupancy { uint occupancy[]; };
layout(std430, binding = 12) buffer Result { int header[8]; int cells[]; };
uniform ivec3 uVolumeSize;
uniform uint uMaxCells;
uniform uint uFilledCount;
uniform uint uParticleCount;

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= uParticleCount) return;
    vec4 p = positions[i];
    if (p.w == 0.0 || any(isnan(p.xyz))) return;
    ivec3 v = ivec3(floor(p.xyz));
    if (any(lessThan(v, ivec3(0))) || any(greaterThanEqual(v, uVolumeSize))) return;
    for (int a = 0; a < 3; a++) {
        atomicMin(header[a], v[a]);
        atomicMax(header[3 + a], v[a]);
    }
    uint prev = atomicAdd(occupancy[v.x + uVolumeSize.x * (v.y + uVolumeSize.y * v.z)], 1u);
    if (prev + 1u == uFilledCount) {
        int slot = atomicAdd(header[6], 1);
        if (uint(slot) < uMaxCells) cells[slot] = v.x + 128 * v.z + 16384 * v.y;
    }
}
