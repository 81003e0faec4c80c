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
layout(std430, binding = 8) buffer Counters { int c[16]; };

// Nearest particle along the ray from query0.xyz (radius query0.w) in direction query1.xyz, up to query1.w.
void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 p = pos[i];
    if (p.w == 0.0) return;
    vec3 d = p.xyz - P.query0.xyz;
    float t = dot(d, P.query1.xyz);
    if (t < 0.0 || t > P.query1.w) return;
    vec3 off = d - P.query1.xyz * t;
    if (dot(off, off) <= P.query0.w * P.query0.w) atomicMin(c[0], floatBitsToInt(t));
}
