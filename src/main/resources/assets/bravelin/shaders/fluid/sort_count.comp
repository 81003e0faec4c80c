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
layout(std430, binding = 3) readonly buffer Predicted { vec4 pred[]; };
layout(std430, binding = 6) buffer CellCounts { uint cellCounts[]; };
layout(std430, binding = 14) writeonly buffer KeyRanks { uvec2 keyRanks[]; };

// Linear spatial hash: the 3 cells of an x-row get consecutive keys (one contiguous sorted range),
// and only cells at least 121 apart on some axis share a key, so a 3x3x3 neighbourhood never repeats one.
const uint KEY_MASK = (1u << 21) - 1u;

uint cellKey(ivec3 c) {
    return (uint(c.x) + uint(c.y) * 1138573u + uint(c.z) * 1819519u) & KEY_MASK;
}

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 p = pred[i];
    // Dead particles still need a slot in the permutation; they share the last key.
    uint key = p.w == 0.0 ? KEY_MASK : cellKey(ivec3(floor(p.xyz / P.h)));
    keyRanks[i] = uvec2(key, atomicAdd(cellCounts[key], 1u));
}
