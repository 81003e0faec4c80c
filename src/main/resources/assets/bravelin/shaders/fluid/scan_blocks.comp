#version 430 core

layout(local_size_x = 256) in;

layout(std430, binding = 6) readonly buffer CellCounts { uint cellCounts[]; };
layout(std430, binding = 7) writeonly buffer CellStarts { uint cellStarts[]; };
layout(std430, binding = 13) writeonly buffer BlockSums { uint blockSums[]; };

shared uint sums[256];

// Block-local exclusive prefix of 1024 keys per group, 4 per invocation; the block total goes to blockSums.
void main() {
    uint lid = gl_LocalInvocationID.x;
    uint base = gl_GlobalInvocationID.x * 4u;
    uint a = cellCounts[base], b = cellCounts[base + 1u], c = cellCounts[base + 2u], d = cellCounts[base + 3u];
    uint total = a + b + c + d;
    sums[lid] = total;
    for (uint off = 1u; off < 256u; off <<= 1) {
        memoryBarrierShared();
        barrier();
        uint add = lid >= off ? sums[lid - off] : 0u;
        memoryBarrierShared();
        barrier();
        sums[lid] += add;
    }
    uint ex = sums[lid] - total;
    cellStarts[base] = ex;
    cellStarts[base + 1u] = ex + a;
    cellStarts[base + 2u] = ex + a + b;
    cellStarts[base + 3u] = ex + a + b + c;
    if (lid == 255u) blockSums[gl_WorkGroupID.x] = sums[255];
}
