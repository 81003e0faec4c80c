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
layout(std430, binding = 3) buffer Predicted { vec4 pred[]; };
layout(std430, binding = 4) readonly buffer Scratch { vec4 scratch[]; };
layout(binding = 16) uniform sampler3D uSolids;

// Out of the volume counts as solid, like any non-zero voxel.
bool solid(ivec3 v) {
    if (any(lessThan(v, ivec3(0))) || any(greaterThanEqual(v, P.volumeSize))) return true;
    return texelFetch(uSolids, v, 0).r > 0.0;
}

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 x4 = pred[i];
    if (x4.w == 0.0) return;
    vec3 x = x4.xyz + scratch[i].xyz;
    vec3 o = pos[i].xyz;
    float r = P.collisionRadius;

    // Player: a vertical cylinder; push out sideways or over the top, at most colliderPush.
    if (P.collider.w > 0.0) {
        vec3 f = P.collider.xyz;
        float radius = P.collider.w + r;
        float top = f.y + P.colliderHeight + r;
        vec2 d = x.xz - f.xz;
        float dl = length(d);
        if (dl < radius && x.y > f.y - r && x.y < top) {
            float side = radius - dl;
            float up = top - x.y;
            if (up < side) {
                x.y += min(up, P.colliderPush);
            } else {
                x.xz += (dl > 1e-5 ? d / dl : vec2(1.0, 0.0)) * min(side, P.colliderPush);
            }
        }
    }

    // Inside a solid voxel: take back one axis of the move, then two, then all of it.
    if (solid(ivec3(floor(x)))) {
        vec3 y = o;
        bool found = false;
        for (int a = 0; a < 3 && !found; a++) {
            y = x;
            y[a] = o[a];
            found = !solid(ivec3(floor(y)));
        }
        for (int a = 0; a < 3 && !found; a++) {
            y = o;
            y[a] = x[a];
            found = !solid(ivec3(floor(y)));
        }
        x = found ? y : o;
    }

    // Keep the centre collisionRadius away from solid faces.
    ivec3 v = ivec3(floor(x));
    for (int a = 0; a < 3; a++) {
        ivec3 lo = v;
        lo[a] -= 1;
        ivec3 hi = v;
        hi[a] += 1;
        if (x[a] - float(v[a]) < r && solid(lo)) x[a] = float(v[a]) + r;
        if (float(v[a] + 1) - x[a] < r && solid(hi)) x[a] = float(v[a] + 1) - r;
    }
    pred[i] = vec4(x, x4.w);
}
