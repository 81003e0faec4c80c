#version 430 core
// Turns the counters into the DrawElementsIndirectCommand {count, 1, 0, 0, 0}.
layout(local_size_x = 1) in;
layout(std430, binding = 15) buffer Counters { uint counters[8]; };
uniform uint uMaxIndices;

void main() {
    uint n = min(counters[6], uMaxIndices);
    counters[0] = n - n % 3u;
    counters[1] = 1u;
    counters[2] = 0u;
    counters[3] = 0u;
    counters[4] = 0u;
}
