#version 430 core
// Mesh vertices {vec4 pos; vec4 normal} (volume-local) from SSBO 13; relies only on uView and uProj.
struct Vertex { vec4 pos; vec4 normal; };
layout(std430, binding = 13) readonly buffer Vertices { Vertex vertices[]; };
uniform mat4 uView;
uniform mat4 uProj;
out vec3 vLocalPos;
out vec3 vLocalNormal;
out vec3 vViewPos;
out vec3 vViewNormal;

void main() {
    Vertex v = vertices[gl_VertexID];
    vec4 view = uView * vec4(v.pos.xyz, 1.0);
    vLocalPos = v.pos.xyz;
    vLocalNormal = v.normal.xyz;
    vViewPos = view.xyz;
    vViewNormal = mat3(uView) * v.normal.xyz;
    gl_Position = uProj * view;
}
