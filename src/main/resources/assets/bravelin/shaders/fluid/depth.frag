#version 430 core
// Sphere impostor: positive linear view depth in colour, reverse-Z depth for the test.
in vec3 vCenter;
in float vRadius;
layout(binding = 17) uniform sampler2D uMainDepth;
uniform mat4 uProj;
layout(location = 0) out vec4 oDepth;

void main() {
    vec2 xy = vec2(gl_PointCoord.x * 2.0 - 1.0, 1.0 - gl_PointCoord.y * 2.0);
    float r2 = dot(xy, xy);
    if (r2 > 1.0) discard;
    vec3 p = vCenter + vec3(xy, sqrt(1.0 - r2)) * vRadius;
    vec4 clip = uProj * vec4(p, 1.0);
    float z = clip.z / clip.w;
    if (z < texelFetch(uMainDepth, ivec2(gl_FragCoord.xy), 0).r) discard;
    gl_FragDepth = clamp(z, 0.0, 1.0);
    oDepth = vec4(-p.z);
}
