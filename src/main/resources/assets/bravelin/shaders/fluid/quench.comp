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
layout(std430, binding = 22) buffer Quench { uint quenched; uint pad0; uint pad1; uint pad2; vec4 spots[16]; };
layout(binding = 20) uniform sampler3D uNear;
layout(binding = 23) uniform sampler3D uFar;

uniform uint uMaxSpots;
uniform vec3 uNearOrigin;
uniform vec3 uNearSize;
uniform vec3 uFarOrigin;
uniform vec3 uFarSize;

// Lava density (1 = full cell) at which water is quenched: the lava surface level.
const float HOT = 0.35;

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 p = pos[i];
    if (p.w == 0.0) return;
    vec3 uvw = (p.xyz - uNearOrigin) / uNearSize;
    bool near = all(greaterThanEqual(uvw, vec3(0.0))) && all(lessThanEqual(uvw, vec3(1.0)));
    float lava = near ? texture(uNear, uvw).r : texture(uFar, (p.xyz - uFarOrigin) / uFarSize).r;
    if (lava < HOT) return;
    pos[i].w = 0.0;
    uint n = atomicAdd(quenched, 1u);
    if (n < min(uMaxSpots, 16u)) spots[n] = vec4(p.xyz, 1.0);
}
