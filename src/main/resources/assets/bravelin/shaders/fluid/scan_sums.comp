#version 430 core

layout(local_size_x = 256) in;

layout(std430, binding = 13) buffer BlockSums { uint blockSums[]; };

shared uint sums[256];

// In-place exclusive scan of the 2048 block totals by one group, 8 per invocation.
void main() {
    uint lid = gl_LocalInvocationID.x;
    uint v[8];
    uint total = 0u;
    for (int k = 0; k < 8; k++) {
        v[k] = blockSums[lid * 8u + uint(k)];
        total += v[k];
    }
    sums[lid] = total;
    for (uint off = 1u; off < 256u; off <<= 1) {
        memoryBarrierShared();
        barrier();
        uint add = lid >= off ? sums[lid - off] : 0u;
        memoryBarrierShared();
        barrier();
        sums[lid] += add;
    }
    uint run = sums[lid] - total;
    for (int k = 0; k < 8; k++) {
        blockSums[lid * 8u + uint(k)] = run;
        run += v[k];
    }
}
