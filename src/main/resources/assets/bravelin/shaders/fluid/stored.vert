#version 430 core
// Stored fluid cells (StoredFluidRenderer): mesh-local position, world normal, (material, sky, block).
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec3 aExtra;

uniform mat4 uView;
uniform mat4 uProj;
uniform vec3 uOffset;
uniform vec3 uPatternOrigin;

out vec3 vRel;
out vec3 vPattern;
out vec3 vNormal;
flat out float vLava;
out vec2 vLight;

void main() {
    vRel = aPos + uOffset;
    vPattern = aPos + uPatternOrigin;
    vNormal = aNormal;
    vLava = aExtra.x;
    vLight = aExtra.yz;
    gl_Position = uProj * uView * vec4(vRel, 1.0);
}
