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
layout(std430, binding = 19) buffer Drained { uint drained[32]; };

uniform vec3 uFaceCenter[32];
uniform vec3 uFaceNormal[32];
uniform int uCount;
uniform uint uLimit;
uniform float uMouth;
uniform float uReach;
uniform float uPull;

// In front of an outlet face: within uMouth it is drained (up to uLimit per face), within uReach pulled in.
void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 p = pos[i];
    if (p.w == 0.0) return;
    vec3 v = vel[i].xyz;
    bool pulled = false;
    for (int k = 0; k < min(uCount, 32); k++) {
        vec3 d = p.xyz - uFaceCenter[k];
        float dist = length(d);
        if (dist >= uReach || dot(d, uFaceNormal[k]) < -0.05) continue;
        if (dist < uMouth && atomicAdd(drained[k], 1u) < uLimit) {
            pos[i].w = 0.0;
            return;
        }
        v -= (dist > 1e-4 ? d / dist : uFaceNormal[k]) * uPull * (1.0 - dist / uReach);
        pulled = true;
    }
    if (!pulled) return;
    float s = length(v);
    if (s > P.maxSpeed) v *= P.maxSpeed / s;
    vel[i] = vec4(v, vel[i].w);
}
