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

uniform vec3 uCenter;
uniform float uRadius;
uniform float uStrength;

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 p = pos[i];
    vec3 d = p.xyz - uCenter;
    float dist = length(d);
    if (p.w == 0.0 || dist >= uRadius) return;
    vec3 dir = dist > 1e-4 ? d / dist : vec3(0.0, 1.0, 0.0);
    vec3 v = vel[i].xyz + dir * uStrength * (1.0 - dist / uRadius);
    float s = length(v);
    if (s > P.maxSpeed) v *= P.maxSpeed / s;
    vel[i] = vec4(v, vel[i].w);
}
