#version 430 core
// Surface nets: one vertex per cell whose 8 corner samples straddle uIso, at the mean edge crossing.
layout(local_size_x = 4, local_size_y = 4, local_size_z = 4) in;
struct Vertex { vec4 pos; vec4 normal; };
layout(std430, binding = 13) writeonly buffer Vertices { Vertex vertices[]; };
layout(std430, binding = 14) writeonly buffer CellMap { uint cellVertex[]; };
layout(std430, binding = 15) buffer Counters { uint counters[8]; };
layout(binding = 20) uniform sampler3D uDensity;
uniform ivec3 uGridDims;
uniform float uGridCell;
uniform float uIso;
uniform uint uMaxVertices;
uniform vec3 uGridOrigin;

const ivec2 EDGES[12] = ivec2[](ivec2(0, 1), ivec2(2, 3), ivec2(4, 5), ivec2(6, 7),
                                ivec2(0, 2), ivec2(1, 3), ivec2(4, 6), ivec2(5, 7),
                                ivec2(0, 4), ivec2(1, 5), ivec2(2, 6), ivec2(3, 7));

vec3 corner(int k) {
    return vec3(k & 1, (k >> 1) & 1, k >> 2);
}

float sampleAt(vec3 uvw) {
    return texture(uDensity, uvw).r;
}

void main() {
    ivec3 c = ivec3(gl_GlobalInvocationID);
    if (any(greaterThanEqual(c, uGridDims - 1))) return;
    uint cell = uint(c.x + uGridDims.x * (c.y + uGridDims.y * c.z));
    float v[8];
    uint inside = 0u;
    for (int k = 0; k < 8; k++) {
        v[k] = texelFetch(uDensity, c + ivec3(corner(k)), 0).r;
        if (v[k] >= uIso) inside |= 1u << k;
    }
    if (inside == 0u || inside == 255u) {
        cellVertex[cell] = 0xFFFFFFFFu;
        return;
    }
    vec3 sum = vec3(0.0);
    float n = 0.0;
    for (int e = 0; e < 12; e++) {
        int a = EDGES[e].x;
        int b = EDGES[e].y;
        if ((((inside >> a) ^ (inside >> b)) & 1u) != 0u) {
            sum += mix(corner(a), corner(b), clamp((uIso - v[a]) / (v[b] - v[a]), 0.0, 1.0));
            n += 1.0;
        }
    }
    vec3 t = vec3(c) + 0.5 + sum / n;
    vec3 uvw = t / vec3(uGridDims);
    vec3 h = 2.0 / vec3(uGridDims);
    vec3 grad = vec3(sampleAt(uvw + vec3(h.x, 0, 0)) - sampleAt(uvw - vec3(h.x, 0, 0)),
                     sampleAt(uvw + vec3(0, h.y, 0)) - sampleAt(uvw - vec3(0, h.y, 0)),
                     sampleAt(uvw + vec3(0, 0, h.z)) - sampleAt(uvw - vec3(0, 0, h.z)));
    vec3 normal = dot(grad, grad) > 1e-12 ? -normalize(grad) : vec3(0.0, 1.0, 0.0);
    uint idx = atomicAdd(counters[5], 1u);
    if (idx >= uMaxVertices) {
        cellVertex[cell] = 0xFFFFFFFFu;
        return;
    }
    vertices[idx] = Vertex(vec4(uGridOrigin + t * uGridCell, 1.0), vec4(normal, 0.0));
    cellVertex[cell] = idx;
}
