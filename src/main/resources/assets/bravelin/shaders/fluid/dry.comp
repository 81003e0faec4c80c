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
layout(std430, binding = 1) buffer Positions { vec4 pos[]; };
layout(std430, binding = 8) buffer Counters { int c[16]; };
layout(std430, binding = 17) readonly buffer Densities { float densities[]; };

uint hash(uint x) {
    x ^= x >> 16; x *= 0x7feb352du; x ^= x >> 15; x *= 0x846ca68bu; x ^= x >> 16;
    return x;
}

float rand01(uint x) {
    return float(hash(x) >> 8) * (1.0 / 16777216.0);
}

uniform uint uSeed;
uniform float uChance;

// Thin or lone particles (fluid density below THIN of rest) evaporate with chance uChance.
const float THIN = 0.4;

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    if (pos[i].w == 0.0 || densities[i] >= THIN) return;
    if (rand01(hash(uSeed * 0x9e3779b9u ^ i)) < uChance) {
        pos[i].w = 0.0;
        atomicAdd(c[5], 1);
    }
}
