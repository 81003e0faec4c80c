#version 430 core
// Samples the field at up to 32 volume-local points for WaterContact.
layout(local_size_x = 32) in;
layout(std430, binding = 12) writeonly buffer Probes { float probes[]; };
layout(binding = 20) uniform sampler3D uDensity;
uniform vec3 uProbes[32];
uniform int uProbeCount;
uniform ivec3 uGridDims;
uniform float uGridCell;
uniform vec3 uGridOrigin;

void main() {
    int i = int(gl_GlobalInvocationID.x);
    if (i >= uProbeCount) return;
    probes[i] = texture(uDensity, (uProbes[i] - uGridOrigin) / (vec3(uGridDims) * uGridCell)).r;
}
