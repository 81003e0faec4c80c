#version 430 core

layout(local_size_x = 256) in;

layout(std430, binding = 1) buffer Positions { vec4 pos[]; };
layout(std430, binding = 2) buffer Velocities { vec4 vel[]; };
layout(binding = 20) uniform sampler3D uField;
layout(binding = 21) uniform sampler3D uSolids;

uniform ivec3 uGridDims;
uniform float uGridCell;
uniform vec3 uGridOrigin;
uniform ivec3 uVolumeSize;
uniform uint uFirst;
uniform uint uCount;
uniform int uEvict;

const float FULL = 0.3;
const int MAX_LIFT = 16;

bool solid(ivec3 v) {
    if (any(lessThan(v, ivec3(0))) || any(greaterThanEqual(v, uVolumeSize))) return true;
    return texelFetch(uSolids, v, 0).r > 0.0;
}

float field(vec3 p) {
    return texture(uField, (p - uGridOrigin) / (uGridCell * vec3(uGridDims))).r;
}

void main() {
    uint gid = gl_GlobalInvocationID.x;
    if (gid >= uCount) return;
    uint i = uFirst + gid;
    vec4 p = pos[i];
    if (p.w == 0.0) return;
    ivec3 v = ivec3(floor(p.xyz));
    if (uEvict != 0) {
        // Out of a block that turned solid: up to the first open voxel, at rest; none left removes it.
        if (!solid(v)) return;
        for (int y = max(v.y + 1, 0); y < uVolumeSize.y; y++) {
            if (!solid(ivec3(v.x, y, v.z))) {
                pos[i] = vec4(p.x, p.y + float(y - v.y), p.z, 1.0);
                vel[i] = vec4(0.0, 0.0, 0.0, vel[i].w);
                return;
            }
        }
        pos[i].w = 0.0;
        return;
    }
    // A poured block lifts whole blocks at a time, by its column, onto the fluid already there.
    for (int k = 0; k < MAX_LIFT; k++) {
        ivec3 b = v + ivec3(0, k, 0);
        if (solid(b)) return;
        if (field(vec3(b) + 0.5) < FULL) {
            if (k > 0) pos[i] = vec4(p.x, p.y + float(k), p.z, 1.0);
            return;
        }
    }
}
