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
layout(std430, binding = 2) buffer Velocities { vec4 vel[]; };
layout(std430, binding = 8) buffer Counters { int c[16]; };

uint hash(uint x) {
    x ^= x >> 16; x *= 0x7feb352du; x ^= x >> 15; x *= 0x846ca68bu; x ^= x >> 16;
    return x;
}

float rand01(uint x) {
    return float(hash(x) >> 8) * (1.0 / 16777216.0);
}

// Moves a few particles from the loop's drain box to random points of its emit box.
void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 p = pos[i];
    if (p.w == 0.0 || any(lessThan(p.xyz, P.drainMin.xyz)) || any(greaterThan(p.xyz, P.drainMax.xyz))) return;
    if (atomicAdd(c[4], 1) >= P.recycleLimit) return;
    uint s = hash(P.seed * 0x9e3779b9u ^ i);
    vec3 t = vec3(rand01(s), rand01(s + 1u), rand01(s + 2u));
    pos[i] = vec4(mix(P.emitMin.xyz, P.emitMax.xyz, t), 1.0);
    vel[i] = vec4(P.emitVelocity.xyz, vel[i].w);
}
