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
layout(std430, binding = 3) writeonly buffer Predicted { vec4 pred[]; };

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 p = pos[i];
    if (p.w == 0.0) {
        pred[i] = vec4(p.xyz, 0.0);
        return;
    }
    vec3 v = (vel[i].xyz + P.gravity * P.dt) * (1.0 - P.drag);
    float s = length(v);
    if (s > P.maxSpeed) v *= P.maxSpeed / s;
    pred[i] = vec4(p.xyz + v * P.dt, 1.0);
}
