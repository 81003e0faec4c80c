#version 430 core
// Jelly mesh (JellyMesher): camera-relative position, world normal, rest position, (code, sky, block).
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec3 aRest;
layout(location = 3) in vec3 aExtra;

uniform mat4 uView;
uniform mat4 uProj;

out vec3 vRel;
out vec3 vNormal;
out vec3 vRest;
flat out vec3 vExtra;

void main() {
    vRel = aPos;
    vNormal = aNormal;
    vRest = aRest;
    vExtra = aExtra;
    gl_Position = uProj * uView * vec4(aPos, 1.0);
}
