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
layout(std430, binding = 2) readonly buffer Velocities { vec4 vel[]; };
layout(std430, binding = 19) buffer Probes { int probe[128]; };

uniform vec3 uBoxMin[32];
uniform vec3 uBoxMax[32];
uniform int uBoxCount;

// Per box k: probe[4k] particle count, probe[4k+1..3] velocity sums in thousandths.
void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 p = pos[i];
    if (p.w == 0.0) return;
    ivec3 v = ivec3(round(vel[i].xyz * 1000.0));
    for (int k = 0; k < min(uBoxCount, 32); k++) {
        if (any(lessThan(p.xyz, uBoxMin[k])) || any(greaterThan(p.xyz, uBoxMax[k]))) continue;
        atomicAdd(probe[4 * k], 1);
        atomicAdd(probe[4 * k + 1], v.x);
        atomicAdd(probe[4 * k + 2], v.y);
        atomicAdd(probe[4 * k + 3], v.z);
    }
}
