#version 430 core

layout(local_size_x = 256) in;

layout(std430, binding = 0) readonly buffer Params {
    uint count; float dt; float h; float restDensity;
    float invRestDensity; float epsilon; float scorrK; float invWdq;
    float poly6; float spikyGrad; float collisionRadius; float viscosity;
    vec3 gravity; float maxSpeed;
    ivec3 volumeSize;
    vec4 query0; vec4 query1;
    int queryLimit; int walls; float surfaceTension; float friction;
    float cohesion; float sleepSpeed; float sleepDamping; float colliderPush;
    vec4 collider;
    float colliderHeight; int recycleLimit; uint seed; float drag;
    vec4 drainMin; vec4 drainMax; vec4 emitMin; vec4 emitMax; vec4 emitVelocity;
} P;
layout(std430, binding = 1) readonly buffer Positions { vec4 pos[]; };
layout(std430, binding = 2) buffer Velocities { vec4 vel[]; };
layout(std430, binding = 4) readonly buffer Scratch { vec4 scratch[]; };
layout(std430, binding = 6) readonly buffer CellCounts { uint cellCounts[]; };
layout(std430, binding = 7) readonly buffer CellStarts { uint cellStarts[]; };
layout(std430, binding = 13) readonly buffer BlockSums { uint blockSums[]; };
layout(std430, binding = 17) readonly buffer Densities { float densities[]; };

// Linear spatial hash: the 3 cells of an x-row get consecutive keys (one contiguous sorted range),
// and only cells at least 121 apart on some axis share a key, so a 3x3x3 neighbourhood never repeats one.
const uint KEY_MASK = (1u << 21) - 1u;

uint cellKey(ivec3 c) {
    return (uint(c.x) + uint(c.y) * 1138573u + uint(c.z) * 1819519u) & KEY_MASK;
}

// XSPH viscosity on the velocities finalize left in scratch, plus an optional cohesion pull.
void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 pi = pos[i];
    if (pi.w == 0.0) return;
    float h2 = P.h * P.h;
    vec3 vi = scratch[i].xyz;
    vec3 blend = vec3(0.0);
    vec3 pull = vec3(0.0);
    ivec3 c0 = ivec3(floor(pi.xyz / P.h));
    for (int dz = -1; dz <= 1; dz++) {
        for (int dy = -1; dy <= 1; dy++) {
            uint k0 = cellKey(c0 + ivec3(-1, dy, dz));
            bool wrap = k0 > KEY_MASK - 2u;
            for (uint t = 0u; t < (wrap ? 3u : 1u); t++) {
                uint ka = (k0 + t) & KEY_MASK;
                uint kb = wrap ? ka : k0 + 2u;
                uint s = cellStarts[ka] + blockSums[ka >> 10];
                uint e = cellStarts[kb] + blockSums[kb >> 10] + cellCounts[kb];
                for (uint j = s; j < e; j++) {
                    vec4 pj = pos[j];
                    vec3 r = pi.xyz - pj.xyz;
                    float r2 = dot(r, r);
                    if (pj.w == 0.0 || r2 >= h2 || j == i) continue;
                    float d = h2 - r2;
                    float w = P.poly6 * d * d * d;
                    blend += (scratch[j].xyz - vi) * w;
                    if (r2 > 1e-12) pull += r * (w / sqrt(r2));
                }
            }
        }
    }
    vec3 v = vi + P.viscosity * P.invRestDensity * blend;
    float k = P.cohesion + P.surfaceTension * max(1.0 - densities[i], 0.0);
    v -= P.dt * k * P.invRestDensity * pull;
    float s = length(v);
    if (s > P.maxSpeed) v *= P.maxSpeed / s;
    vel[i] = vec4(v, vel[i].w);
}
