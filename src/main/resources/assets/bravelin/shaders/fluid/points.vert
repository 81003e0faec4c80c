#version 430 core
// Particle sprites fetched from SSBO 1; sparse particles grow by up to uSparseGrowth.
layout(std430, binding = 1) readonly buffer Positions { vec4 positions[]; };
layout(std430, binding = 17) readonly buffer Densities { float densities[]; };
uniform mat4 uView;
uniform mat4 uProj;
uniform float uRadius;
uniform float uPointScale;
uniform float uSparseGrowth;
out vec3 vCenter;
out float vRadius;

void main() {
    vec4 p = positions[gl_VertexID];
    if (p.w == 0.0) {
        gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
        gl_PointSize = 1.0;
        return;
    }
    float sparse = clamp(1.0 - densities[gl_VertexID], 0.0, 1.0);
    vRadius = uRadius * (1.0 + uSparseGrowth * sparse);
    vec4 view = uView * vec4(p.xyz, 1.0);
    vCenter = view.xyz;
    gl_Position = uProj * view;
    gl_PointSize = clamp(vRadius * uPointScale / max(-view.z, 0.05), 1.0, 256.0);
}
