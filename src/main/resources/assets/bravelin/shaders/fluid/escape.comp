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
layout(std430, binding = 2) readonly buffer Velocities { vec4 vel[]; };
struct Escapee {
    vec4 pos;
    vec4 vel;
};

layout(std430, binding = 22) buffer Escaped {
    uint escaped;
    uint pad0;
    uint pad1;
    uint pad2;
    Escapee rec[];
};

uniform uint uMaxEscaped;
uniform float uBand;

// Particles within uBand of a volume face are copied out and removed, while slots remain.
void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 p = pos[i];
    if (p.w == 0.0) return;
    vec3 size = vec3(P.volumeSize);
    if (all(greaterThanEqual(p.xyz, vec3(uBand))) && all(lessThanEqual(p.xyz, size - uBand))) return;
    uint n = atomicAdd(escaped, 1u);
    if (n >= uMaxEscaped) return;
    rec[n].pos = vec4(p.xyz, 1.0);
    rec[n].vel = vel[i];
    pos[i].w = 0.0;
}
