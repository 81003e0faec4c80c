#version 430 core
// Opaque lit blue spheres.
in vec3 vCenter;
in float vRadius;
layout(binding = 17) uniform sampler2D uMainDepth;
uniform mat4 uProj;
uniform vec3 uSunDirView;
uniform float uDaylight;
layout(location = 0) out vec4 oColor;

void main() {
    vec2 xy = vec2(gl_PointCoord.x * 2.0 - 1.0, 1.0 - gl_PointCoord.y * 2.0);
    float r2 = dot(xy, xy);
    if (r2 > 1.0) discard;
    vec3 n = vec3(xy, sqrt(1.0 - r2));
    vec4 clip = uProj * vec4(vCenter + n * vRadius, 1.0);
    float z = clip.z / clip.w;
    if (z < texelFetch(uMainDepth, ivec2(gl_FragCoord.xy), 0).r) discard;
    gl_FragDepth = clamp(z, 0.0, 1.0);
    float light = 0.35 + 0.65 * max(dot(n, normalize(uSunDirView)), 0.0) * max(uDaylight, 0.2);
    vec3 h = normalize(normalize(uSunDirView) + vec3(0.0, 0.0, 1.0));
    oColor = vec4(vec3(0.12, 0.36, 0.85) * light + pow(max(dot(n, h), 0.0), 60.0) * uDaylight * 0.5, 1.0);
}
