#version 430 core
// Bilateral 1D blur of linear fluid depth; 0 means no fluid and is neither sampled nor changed.
layout(binding = 16) uniform sampler2D uDepth;
uniform float uWorldRadius;
uniform float uPointScale;
uniform float uDepthFalloff;
uniform ivec2 uDirection;
layout(location = 0) out vec4 oDepth;

void main() {
    ivec2 px = ivec2(gl_FragCoord.xy);
    ivec2 last = textureSize(uDepth, 0) - 1;
    float d0 = texelFetch(uDepth, px, 0).r;
    if (d0 <= 0.0) {
        oDepth = vec4(0.0);
        return;
    }
    float radius = clamp(uWorldRadius * uPointScale / (2.0 * d0), 1.0, 48.0);
    int taps = min(int(radius), 12);
    float stride = radius / float(taps);
    float sigma2 = 2.0 * (0.5 * radius) * (0.5 * radius);
    float sum = d0;
    float weights = 1.0;
    for (int i = -taps; i <= taps; i++) {
        if (i == 0) continue;
        float off = float(i) * stride;
        float d = texelFetch(uDepth, clamp(px + ivec2(round(off * vec2(uDirection))), ivec2(0), last), 0).r;
        if (d <= 0.0) continue;
        float dz = (d - d0) * uDepthFalloff;
        float w = exp(-off * off / sigma2 - dz * dz);
        sum += d * w;
        weights += w;
    }
    oDepth = vec4(sum / weights);
}
