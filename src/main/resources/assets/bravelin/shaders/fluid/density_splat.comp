#version 430 core
// Trilinear splat of live particles: 64 integer units per particle into the cell counters.
layout(local_size_x = 256) in;
layout(std430, binding = 1) readonly buffer Positions { vec4 positions[]; };
layout(std430, binding = 11) buffer Counts { uint counts[]; };
layout(std430, binding = 18) buffer Bricks { uint bricks[]; };
uniform uint uParticleCount;
uniform ivec3 uGridDims;
uniform float uGridCell;
uniform vec3 uGridOrigin;

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= uParticleCount) return;
    vec4 p = positions[i];
    if (p.w == 0.0 || any(isnan(p.xyz))) return;
    vec3 g = (p.xyz - uGridOrigin) / uGridCell - 0.5;
    ivec3 b = ivec3(floor(g));
    if (any(lessThan(b, ivec3(-1))) || any(greaterThanEqual(b, uGridDims))) return;
    vec3 f = g - vec3(b);
    int w[8];
    int best = 0;
    int sum = 0;
    for (int c = 0; c < 8; c++) {
        vec3 t = mix(1.0 - f, f, vec3(c & 1, (c >> 1) & 1, c >> 2));
        w[c] = int(round(t.x * t.y * t.z * 64.0));
        sum += w[c];
        if (w[c] > w[best]) best = c;
    }
    w[best] += 64 - sum;
    ivec3 bricksDims = (uGridDims + 7) / 8;
    for (int c = 0; c < 8; c++) {
        ivec3 q = b + ivec3(c & 1, (c >> 1) & 1, c >> 2);
        if (w[c] <= 0 || any(lessThan(q, ivec3(0))) || any(greaterThanEqual(q, uGridDims))) continue;
        atomicAdd(counts[q.x + uGridDims.x * (q.y + uGridDims.y * q.z)], uint(w[c]));
        ivec3 k = q / 8;
        bricks[k.x + bricksDims.x * (k.y + bricksDims.y * k.z)] = 1u;
    }
}
