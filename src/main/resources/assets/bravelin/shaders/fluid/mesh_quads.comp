#version 430 core
// One quad per sample edge crossing uIso, joining the vertices of its 4 cells, counter-clockwise outward.
layout(local_size_x = 4, local_size_y = 4, local_size_z = 4) in;
layout(std430, binding = 14) readonly buffer CellMap { uint cellVertex[]; };
layout(std430, binding = 15) buffer Counters { uint counters[8]; };
layout(std430, binding = 16) writeonly buffer Indices { uint indices[]; };
layout(binding = 20) uniform sampler3D uDensity;
uniform ivec3 uGridDims;
uniform float uIso;
uniform uint uMaxIndices;

uint cellAt(ivec3 c) {
    return cellVertex[c.x + uGridDims.x * (c.y + uGridDims.y * c.z)];
}

void main() {
    ivec3 s = ivec3(gl_GlobalInvocationID);
    if (any(greaterThanEqual(s, uGridDims))) return;
    ivec3 l = ivec3(gl_LocalInvocationID);
    bool in0 = texelFetch(uDensity, s, 0).r >= uIso;
    for (int a = 0; a < 3; a++) {
        int u = (a + 1) % 3;
        int v = (a + 2) % 3;
        ivec3 ea = ivec3(0);
        ivec3 eu = ivec3(0);
        ivec3 ev = ivec3(0);
        ea[a] = 1;
        eu[u] = 1;
        ev[v] = 1;
        if (s[a] + 1 >= uGridDims[a] || s[u] < 1 || s[v] < 1
                || s[u] > uGridDims[u] - 2 || s[v] > uGridDims[v] - 2) continue;
        if ((texelFetch(uDensity, s + ea, 0).r >= uIso) == in0) continue;
        uint q0 = cellAt(s - eu - ev);
        uint q1 = cellAt(s - ev);
        uint q2 = cellAt(s);
        uint q3 = cellAt(s - eu);
        if (q0 == 0xFFFFFFFFu || q1 == 0xFFFFFFFFu || q2 == 0xFFFFFFFFu || q3 == 0xFFFFFFFFu) continue;
        // (q0,q1,q2,q3) turns counter-clockwise around +a; flip it when the outside lies at -a.
        if (!in0) {
            uint t = q1;
            q1 = q3;
            q3 = t;
        }
        uint base = atomicAdd(counters[6], 6u);
        if (base + 6u > uMaxIndices) continue;
        indices[base] = q0;
        indices[base + 1u] = q1;
        indices[base + 2u] = q2;
        indices[base + 3u] = q0;
        indices[base + 4u] = q2;
        indices[base + 5u] = q3;
    }
}
