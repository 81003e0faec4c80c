#version 430 core
// Jelly front faces: refracted, absorbed scene behind, sky reflection and sun highlight; opaque result.
in vec3 vRel;
in vec3 vNormal;
in vec3 vRest;
flat in vec3 vExtra;

layout(binding = 16) uniform sampler2D uScene;
layout(binding = 17) uniform sampler2D uSceneDepth;
layout(binding = 18) uniform sampler2D uBackDepth;

uniform mat4 uInvProj;
uniform mat3 uViewRot;
uniform vec3 uSunDir;
uniform vec3 uSkyColor;
uniform vec3 uHorizonColor;
uniform float uDaylight;
uniform float uTime;

layout(location = 0) out vec4 fragColor;

float hash(vec3 p) {
    p = fract(p * 0.3183099 + 0.1) * 17.0;
    return fract(p.x * p.y * p.z * (p.x + p.y + p.z));
}

float noise(vec3 x) {
    vec3 i = floor(x), f = fract(x);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(mix(hash(i), hash(i + vec3(1, 0, 0)), f.x), mix(hash(i + vec3(0, 1, 0)), hash(i + vec3(1, 1, 0)), f.x), f.y),
               mix(mix(hash(i + vec3(0, 0, 1)), hash(i + vec3(1, 0, 1)), f.x), mix(hash(i + vec3(0, 1, 1)), hash(i + vec3(1, 1, 1)), f.x), f.y), f.z);
}

// Distance from the camera to the point at this pixel with reverse-Z depth d (0..1 clip range); large when d is 0.
float distanceAt(vec2 uv, float d) {
    vec4 p = uInvProj * vec4(uv * 2.0 - 1.0, d, 1.0);
    return abs(p.w) < 1e-6 ? 1e6 : length(p.xyz / p.w);
}

void main() {
    ivec2 px = ivec2(gl_FragCoord.xy);
    vec2 size = vec2(textureSize(uScene, 0));
    vec2 uv = gl_FragCoord.xy / size;
    int code = int(vExtra.x + 0.5);
    bool honey = (code & 1) == 1;
    int facing = code >> 1;
    float sky = vExtra.y;
    float block = vExtra.z;

    vec3 n = normalize(vNormal);
    if (!gl_FrontFacing) n = -n;
    vec3 v = normalize(-vRel);
    float front = length(vRel);

    // Thickness: front face to the nearer of the nearest back face and the opaque scene (larger depth is nearer).
    float back = texelFetch(uBackDepth, px, 0).r;
    float scene = texelFetch(uSceneDepth, px, 0).r;
    float far = max(back, scene);
    float thickness = far > 0.0 ? clamp(distanceAt(uv, far) - front, 0.0, 4.0) : 1.0;

    // Refraction: bend the lookup by the view-space normal, more through thicker jelly.
    vec3 nv = uViewRot * n;
    float wobble = noise(vRest * 3.0 + vec3(0.0, uTime * 0.3, float(facing) * 7.0)) - 0.5;
    vec2 ruv = clamp(uv - (nv.xy * 0.06 + wobble * 0.01) * min(thickness + 0.2, 1.5) / max(front * 0.15, 1.0), vec2(0.0), vec2(1.0));
    if (texture(uSceneDepth, ruv).r > gl_FragCoord.z) ruv = uv; // the bent sample lies in front of the jelly
    vec3 behind = texture(uScene, ruv).rgb;

    // Absorption per block of path: slime keeps green, honey keeps amber.
    vec3 sigma = honey ? vec3(0.25, 0.75, 2.4) : vec3(1.5, 0.3, 1.3);
    vec3 tint = honey ? vec3(0.95, 0.58, 0.12) : vec3(0.38, 0.85, 0.32);
    vec3 transmit = exp(-sigma * thickness);
    float light = max(max(sky * uDaylight, block * 0.9), 0.05);
    vec3 lightColor = vec3(light) + vec3(0.12, 0.06, 0.0) * block;
    vec3 body = tint * lightColor * (0.85 + 0.3 * noise(vRest * 6.0));
    vec3 col = behind * transmit + body * (1.0 - transmit) * 0.9;

    // Reflection of the sky and the sun highlight.
    vec3 r = reflect(-v, n);
    vec3 reflection = mix(uHorizonColor, uSkyColor, smoothstep(0.0, 0.5, r.y)) * max(sky, 0.1) * max(uDaylight, 0.2);
    float fresnel = 0.04 + 0.96 * pow(1.0 - max(dot(n, v), 0.0), 5.0);
    vec3 sunDir = normalize(uSunDir);
    float spec = pow(max(dot(n, normalize(sunDir + v)), 0.0), honey ? 60.0 : 90.0) * step(0.0, sunDir.y) * sky * uDaylight;
    col = mix(col, reflection, fresnel) + spec * (honey ? vec3(1.0, 0.9, 0.7) : vec3(1.0));
    fragColor = vec4(col, 1.0);
}
