#version 430 core

layout(local_size_x = 256) in;

layout(std430, binding = 6) readonly buffer CellCounts { uint cellCounts[]; };
layout(std430, binding = 7) writeonly buffer CellStarts { uint cellStarts[]; };
layout(std430, binding = 13) writeonly buffer BlockSums { uint blockSums[]; };

shared uint sums[256];

// Block-local exclusive prefix of 1024 keys per group, 4 per invocation; the block total goes to blockSums.
// One invocation scans the 256 partial sums: two barriers are far cheaper than a tree scan on CPU drivers.
void main() {
    uint lid = gl_LocalInvocationID.x;
    uint base = gl_GlobalInvocationID.x * 4u;
    uint a = cellCounts[base], b = cellCounts[base + 1u], c = cellCounts[base + 2u], d = cellCounts[base + 3u];
    sums[lid] = a + b + c + d;
    memoryBarrierShared();
    barrier();
    if (lid == 0u) {
        uint run = 0u;
        for (uint k = 0u; k < 256u; k++) {
            uint t = sums[k];
            sums[k] = run;
            run += t;
        }
        blockSums[gl_WorkGroupID.x] = run;
    }
    memoryBarrierShared();
    barrier();
    uint ex = sums[lid];
    cellStarts[base] = ex;
    cellStarts[base + 1u] = ex + a;
    cellStarts[base + 2u] = ex + a + b;
    cellStarts[base + 3u] = ex + a + b + c;
}
