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
layout(std430, binding = 3) readonly buffer Predicted { vec4 pred[]; };
layout(std430, binding = 5) writeonly buffer Lambdas { float lambdas[]; };
layout(std430, binding = 6) readonly buffer CellCounts { uint cellCounts[]; };
layout(std430, binding = 7) readonly buffer CellStarts { uint cellStarts[]; };
layout(std430, binding = 13) readonly buffer BlockSums { uint blockSums[]; };
layout(std430, binding = 17) writeonly buffer Densities { float densities[]; };
layout(binding = 16) uniform sampler3D uSolids;
uniform float uWallDensity[64];
uniform float uWallGrad[64];

// Linear spatial hash: the 3 cells of an x-row get consecutive keys (one contiguous sorted range),
// and only cells at least 121 apart on some axis share a key, so a 3x3x3 neighbourhood never repeats one.
const uint KEY_MASK = (1u << 21) - 1u;

uint cellKey(ivec3 c) {
    return (uint(c.x) + uint(c.y) * 1138573u + uint(c.z) * 1819519u) & KEY_MASK;
}

// Out of the volume counts as solid, like any non-zero voxel.
bool solid(ivec3 v) {
    if (any(lessThan(v, ivec3(0))) || any(greaterThanEqual(v, P.volumeSize))) return true;
    return texelFetch(uSolids, v, 0).r > 0.0;
}

float wallEntry(float table[64], float t) {
    int k = min(int(t), 62);
    return mix(table[k], table[k + 1], t - float(k));
}

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= P.count) return;
    vec4 pi = pred[i];
    if (pi.w == 0.0) {
        lambdas[i] = 0.0;
        densities[i] = 0.0;
        return;
    }
    float h2 = P.h * P.h;
    float rho = 0.0;
    float sumGrad2 = 0.0;
    vec3 gradI = vec3(0.0);
    ivec3 c0 = ivec3(floor(pi.xyz / P.h));
    for (int dz = -1; dz <= 1; dz++) {
        for (int dy = -1; dy <= 1; dy++) {
            uint k0 = cellKey(c0 + ivec3(-1, dy, dz));
            bool wrap = k0 > KEY_MASK - 2u;
            for (uint t = 0u; t < (wrap ? 3u : 1u); t++) {
                uint ka = (k0 + t) & KEY_MASK;
                uint kb = wrap ? ka : k0 + 2u;
                uint s = cellStarts[ka] + blockSums[ka >> 10];
                uint e = cellStarts[kb] + blockSums[kb >> 10] + cellCounts[kb];
                for (uint j = s; j < e; j++) {
                    vec4 pj = pred[j];
                    vec3 r = pi.xyz - pj.xyz;
                    float r2 = dot(r, r);
                    if (pj.w == 0.0 || r2 >= h2) continue;
                    float d = h2 - r2;
                    rho += P.poly6 * d * d * d;
                    if (r2 > 1e-12) {
                        float rl = sqrt(r2);
                        float hr = P.h - rl;
                        vec3 g = (P.spikyGrad * P.invRestDensity * hr * hr / rl) * r;
                        gradI += g;
                        sumGrad2 += dot(g, g);
                    }
                }
            }
        }
    }
    densities[i] = rho * P.invRestDensity;
    if (P.walls != 0) {
        ivec3 v = ivec3(floor(pi.xyz));
        for (int a = 0; a < 3; a++) {
            for (int s = -1; s <= 1; s += 2) {
                float d = s < 0 ? pi[a] - float(v[a]) : float(v[a] + 1) - pi[a];
                ivec3 nb = v;
                nb[a] += s;
                if (d >= P.h || !solid(nb)) continue;
                float t = clamp(d / P.h, 0.0, 1.0) * 63.0;
                rho += wallEntry(uWallDensity, t);
                vec3 n = vec3(0.0);
                n[a] = -float(s);
                gradI += wallEntry(uWallGrad, t) * P.invRestDensity * n;
            }
        }
    }
    // Under-dense (surface) particles keep a tenth of their negative pressure: cohesion without surface jitter.
    float C = rho * P.invRestDensity - 1.0;
    if (C < 0.0) C *= 0.1;
    lambdas[i] = -C / (dot(gradI, gradI) + sumGrad2 + max(P.epsilon, 1e-6));
}
