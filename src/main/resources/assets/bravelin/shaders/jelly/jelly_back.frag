#version 430 core
// Nearest back face's reverse-Z depth; 0 (the clear) means no back face.
layout(location = 0) out float backDepth;

void main() {
    backDepth = gl_FragCoord.z;
}
