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
layout(std430, binding = 3) readonly buffer Predicted { vec4 pred[]; };
layout(std430, binding = 4) writeonly buffer Scratch { vec4 scratch[]; };
layout(binding = 16) uniform sampler3D uSolids;

// Out of the volume counts as solid, like any non-zero voxel.
bool solid(ivec3 v) {
    if (any(lessThan(v, ivec3(0))) || any(greaterThanEqual(v, P.volumeSize))) return true;
    return texelFetch(uSolids, v, 0).r > 0.0;
}

uniform float uWallGrip;

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 p = pos[i];
    if (p.w == 0.0) return;
    vec3 x = pred[i].xyz;
    vec3 v = (x - p.xyz) / P.dt;
    // Along solid faces: friction where the particle touches, grip where it is near.
    ivec3 cell = ivec3(floor(x));
    float touchAt = P.collisionRadius + 1e-3;
    float nearAt = 2.0 * P.collisionRadius;
    vec2 keep[3] = vec2[3](vec2(1.0), vec2(1.0), vec2(1.0));
    for (int a = 0; a < 3; a++) {
        ivec3 lo = cell;
        lo[a] -= 1;
        ivec3 hi = cell;
        hi[a] += 1;
        float dlo = x[a] - float(cell[a]);
        float dhi = float(cell[a] + 1) - x[a];
        float d = min(dlo < nearAt && solid(lo) ? dlo : 1.0, dhi < nearAt && solid(hi) ? dhi : 1.0);
        if (d < nearAt) keep[a] = vec2(d < touchAt ? 1.0 - P.friction : 1.0, 1.0 - uWallGrip);
    }
    for (int b = 0; b < 3; b++) {
        for (int a = 0; a < 3; a++) {
            if (a != b) v[b] *= keep[a].x * keep[a].y;
        }
    }
    float s = length(v);
    if (s > P.maxSpeed) {
        v *= P.maxSpeed / s;
        s = P.maxSpeed;
    }
    if (s < P.sleepSpeed) v *= 1.0 - P.sleepDamping;
    pos[i] = vec4(x, p.w);
    scratch[i] = vec4(v, 0.0);
}
