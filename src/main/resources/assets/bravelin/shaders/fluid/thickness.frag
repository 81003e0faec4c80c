#version 430 core
// Additive water thickness (about metres) of the visible sprites.
in vec3 vCenter;
in float vRadius;
layout(binding = 17) uniform sampler2D uMainDepth;
uniform mat4 uProj;
uniform float uThicknessScale;
layout(location = 0) out vec4 oThickness;

void main() {
    vec2 xy = vec2(gl_PointCoord.x * 2.0 - 1.0, 1.0 - gl_PointCoord.y * 2.0);
    float r2 = dot(xy, xy);
    if (r2 > 1.0) discard;
    vec4 clip = uProj * vec4(vCenter + vec3(xy, sqrt(1.0 - r2)) * vRadius, 1.0);
    if (clip.z / clip.w < texelFetch(uMainDepth, ivec2(gl_FragCoord.xy), 0).r) discard;
    oThickness = vec4(uThicknessScale * 0.25 * (1.0 - r2));
}
