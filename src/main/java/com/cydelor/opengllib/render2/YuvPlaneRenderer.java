/*
 * Converts an RGB texture into packed YUV420 planes in a single draw, with each RGBA output pixel
 * carrying four byte samples. The left quarter of the target holds luma, four horizontally
 * adjacent source pixels per output pixel. The next eighth holds the two chroma planes stacked in
 * texcoord y, each point-sampling every second column of every second row. YuvPixelReader sets the
 * viewport to the 8-aligned size, calls draw, and reads those regions back. createProgram and
 * setInputTexture must both come before draw.
 */
package com.cydelor.opengllib.render2;

import android.opengl.GLES20;

import com.cydelor.opengllib.quad.QuadDrawer;
import com.cydelor.opengllib.shader.SimpleProgram;
import com.cydelor.opengllib.texture.GlTexture;

public class YuvPlaneRenderer extends BaseRenderer {

    /**
     * This is the source texture read by draw; the texture field inherited from BaseRenderer is
     * not used by this class.
     */
    private GlTexture inputTexture;

    public YuvPlaneRenderer() {
        geometry = new QuadDrawer();
    }

    /**
     * Draws one quad into the bound framebuffer, and the fragment shader picks per fragment which
     * plane value to emit, so one call fills luma and both chroma bands. inputTexture is not
     * checked here. The vertex shader takes no matrices, so texMatrix and vertexMatrix play no
     * part in this draw.
     */
    public void draw() {
        //设置绘制属性
        program.use();
        //绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The texture is bound on unit 0 to match the u_texture value set next, and it is unbound
        // after the draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture.getTextureId());
        program.setUniformInt(program.getUniformLocation("u_texture"), 0);
        // u_width and u_height are the source texture's own size, not the 8-aligned viewport. The
        // shader multiplies texcoords by them to get source pixel positions, then divides back to
        // sample.
        GLES20.glUniform1f(program.getUniformLocation("u_width"), 1.0f * inputTexture.getWidth());
        app.helpers.AppHelpers.checkGlError("setUniform1f");
        app.helpers.AppHelpers.checkGlError("setUniform1f");
        GLES20.glUniform1f(program.getUniformLocation("u_height"), 1.0f * inputTexture.getHeight());
        app.helpers.AppHelpers.checkGlError("setUniform1f");
        app.helpers.AppHelpers.checkGlError("setUniform1f");
        //设置属性参数值
        geometry.setPositionLocation(program.getAttribLocation("a_position"));
        // Attribute locations are looked up by name on every draw and handed to the quad before it
        // draws.
        geometry.setTexCoordLocation(program.getAttribLocation("a_texcoord"));
        //绘制
        geometry.draw();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        program.unuse();
    }

    public void createProgram() {
        // The texture coordinates are flipped before initBuffers builds the quad. YuvPixelReader
        // picks its chroma rows assuming this flip.
        geometry.flipTexCoords();
        geometry.initBuffers();

        // Positions pass through unchanged and texcoords are forwarded as given, so the fragment
        // thresholds 0.25, 0.375 and 0.5 apply to the quad's own texcoords.
        String vertexShader = " attribute vec4 a_position;" +
                "attribute vec2 a_texcoord;" +
                "varying vec2 v_texcoord;" +
                "void main() {" +
                "   gl_Position = a_position;" +
                "   v_texcoord = a_texcoord;" +
                "}";

        // Texcoord x below 0.25 gives luma, [0.25, 0.375) gives chroma, and anything further right
        // is opaque blue that is never read back. For luma, with u_width 1920 and texcoord x
        // 2.5/1920, basePos1.x is 2.5, int gives 2, and times 4 gives 8, so the fragment holds Y
        // of columns 8 to 11. White gives 0.8589 + 0.0625 = 0.9214, about 235 as a byte, and black
        // gives about 16. Chroma scales by (8, 2), sampling columns 8c, 8c+2, 8c+4 and 8c+6 of
        // source row 2r.
        String fragmentShader =
                "precision highp float;\n" +
                        "varying vec2 v_texcoord;//v_texcoord;\n" +
                        "uniform sampler2D u_texture;// 原始纹理\n" +
                        "uniform float u_width;// 纹理宽\n" +
                        "uniform float u_height;// 纹理高\n" +
                        "\n" +
                        "//图像宽度 *0.5 图像高度的范围内数据是正确的\n" +
                        "\n" +
                        "void main() {\n" +
                        "\n" +
                        "    vec2 samplingPos =vec2(0.0,0.0);\n" +
                        "    vec4 texel=vec4(0.0,0.0,0.0,0.0);\n" +
                        "\n" +
                        "    vec3 offset = vec3(0.0625, 0.5, 0.5);\n" +
                        "    //颜色系数矩阵 若输出颜色偏色可尝试交换ucoeff和vcoeff\n" +
                        "    vec3 ycoeff = vec3(0.256816, 0.504154, 0.0979137);\n" +
                        "    vec3 ucoeff = vec3(-0.148246, -0.29102, 0.439266);\n" +
                        "    vec3 vcoeff = vec3(0.439271, -0.367833, -0.071438);\n" +
                        "\n" +
                        "\n" +
                        "\n" +
                        "    /* 公式\n" +
                        "        mat4 RGBtoYUV(0.257,  0.439, -0.148, 0.0,\n" +
                        "                     0.504, -0.368, -0.291, 0.0,\n" +
                        "                     0.098, -0.071,  0.439, 0.0,\n" +
                        "                     0.0625, 0.500,  0.500, 1.0 );\n" +
                        "\n" +
                        "        YUV = RGBtoYUV * RGB;\n" +
                        "        */\n" +
                        "    vec2 nowTxtPos = v_texcoord;\n" +
                        "    vec2 size = vec2(u_width, u_height);//1920 1080\n" +
                        "\n" +
                        "\n" +
                        "    vec2 yScale = vec2(4,1);\n" +
                        "    vec2 uvScale = vec2(8,2);\n" +
                        "    vec2 hehe =vec2(0.0,0.0);\n" +
                        "\n" +
                        "    /*\n" +
                        "        FBO总大小为w*h*4  转换后YUV420P 总共占w*h*3/2的空间\n" +
                        "        则相对FBO总大小 u,v分量各占1/16   则 Y分量占1/16 *2 *2 = 1/4 =0.25 比例\n" +
                        "\n" +
                        "        */\n" +
                        "    // y 占1/4\n" +
                        "    if(nowTxtPos.x < 0.25) { //1\n" +
                        "\n" +
                        "        // y base postion\n" +
                        "        vec2 basePos1 = (nowTxtPos * size +hehe) ; //  0.99996的情况？\n" +
                        "        vec2 basePos =vec2(int(basePos1.x),int(basePos1.y))* yScale;//取整\n" +
                        "        // vec2 basePos =vec2(basePos1.x,basePos1.y)* yScale;//取整\n" +
                        "        // y1 y2 y3 y4\n" +
                        "        float y1,y2,y3,y4;\n" +
                        "\n" +
                        "        //1\n" +
                        "        samplingPos =  basePos / size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        y1 = dot(texel.rgb, ycoeff);\n" +
                        "        y1 += offset.x;\n" +
                        "\n" +
                        "        //2\n" +
                        "        basePos.x+=1.0;\n" +
                        "        samplingPos = basePos/size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        y2 = dot(texel.rgb, ycoeff);\n" +
                        "        y2 += offset.x;\n" +
                        "\n" +
                        "        //3\n" +
                        "        basePos.x+=1.0;\n" +
                        "        samplingPos = basePos/size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        y3 = dot(texel.rgb, ycoeff);\n" +
                        "        y3 += offset.x;\n" +
                        "\n" +
                        "        //4\n" +
                        "        basePos.x+=1.0;\n" +
                        "        samplingPos = basePos/size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        y4 = dot(texel.rgb, ycoeff);\n" +
                        "        y4 += offset.x;\n" +
                        "\n" +
                        "        //写入亮度值\n" +
                        "        gl_FragColor = vec4(y1, y2, y3, y4);\n" +
                        "\n" +
                        "    }\n" +
                        "    //采集U\n" +
                        "    else if(nowTxtPos.x >=0.25 && nowTxtPos.x < 0.375 && nowTxtPos.y < 0.5) {\n" +
                        "        nowTxtPos.x -=0.25;//纹理坐标返回 (0,0)\n" +
                        "        vec2 basePos1 = (nowTxtPos * size +hehe) ;\n" +
                        "        vec2 basePos =vec2(int(basePos1.x),int(basePos1.y))* uvScale;//取整\n" +
                        "        //得到像素坐标\n" +
                        "        float v1,v2,v3,v4;\n" +
                        "\n" +
                        "        //1\n" +
                        "        basePos.x+=0.0;\n" +
                        "        basePos.y+=0.0;\n" +
                        "        samplingPos = basePos/size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        v1 = dot(texel.rgb, vcoeff);\n" +
                        "        v1 += offset.z;\n" +
                        "        //2\n" +
                        "        basePos.x+=2.0;\n" +
                        "        basePos.y+=0.0;\n" +
                        "        samplingPos = basePos/size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        v2 = dot(texel.rgb, vcoeff);\n" +
                        "        v2 += offset.z;\n" +
                        "        //3\n" +
                        "        basePos.x+=2.0;\n" +
                        "        basePos.y+=0.0;\n" +
                        "        samplingPos = basePos/size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        v3 = dot(texel.rgb, vcoeff);\n" +
                        "        v3 += offset.z;\n" +
                        "        //4\n" +
                        "        basePos.x+=2.0;\n" +
                        "        basePos.y+=0.0;\n" +
                        "        samplingPos = basePos/size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        v4 = dot(texel.rgb, vcoeff);\n" +
                        "        v4 += offset.z;\n" +
                        "\n" +
                        "\n" +
                        "        //写入V值\n" +
                        "        gl_FragColor = vec4(v1, v2, v3, v4);\n" +
                        "\n" +
                        "    }\n" +
                        "    //奇数行采集V\n" +
                        "    else if(nowTxtPos.x >=0.25 && nowTxtPos.x < 0.375 && nowTxtPos.y >= 0.5) {\n" +
                        "        nowTxtPos.x -=0.25;\n" +
                        "        nowTxtPos.y -=0.5; //纹理坐标返回 (0,0)\n" +
                        "\n" +
                        "        vec2 basePos1 = (nowTxtPos * size +hehe) ;\n" +
                        "        vec2 basePos =vec2(int(basePos1.x),int(basePos1.y))* uvScale;//取整\n" +
                        "        //得到像素坐标\n" +
                        "        float u1,u2,u3,u4;\n" +
                        "\n" +
                        "        //1\n" +
                        "        basePos.x+=0.0;\n" +
                        "        basePos.y+=0.0;\n" +
                        "        samplingPos = basePos/size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        u1 = dot(texel.rgb, ucoeff);\n" +
                        "        u1 += offset.y;\n" +
                        "        //2\n" +
                        "        basePos.x+=2.0;\n" +
                        "        basePos.y+=0.0;\n" +
                        "        samplingPos = basePos/size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        u2 = dot(texel.rgb, ucoeff);\n" +
                        "        u2 += offset.y;\n" +
                        "        //3\n" +
                        "        basePos.x+=2.0;\n" +
                        "        basePos.y+=0.0;\n" +
                        "        samplingPos = basePos/size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        u3 = dot(texel.rgb, ucoeff);\n" +
                        "        u3 += offset.y;\n" +
                        "        //4\n" +
                        "        basePos.x+=2.0;\n" +
                        "        basePos.y+=0.0;\n" +
                        "        samplingPos = basePos/size;\n" +
                        "        texel = texture2D(u_texture, samplingPos);\n" +
                        "        u4 = dot(texel.rgb, ucoeff);\n" +
                        "        u4 += offset.y;\n" +
                        "\n" +
                        "        //写入U值\n" +
                        "        gl_FragColor = vec4(u1, u2, u3, u4);\n" +
                        "    } else {\n" +
                        "        gl_FragColor = vec4(0.0, 0.0, 1.0, 1.0);\n" +
                        "    }\n" +
                        "}";

        // In the chroma band, texcoord y below 0.5 uses vcoeff plus offset.z, and y at or above
        // 0.5 subtracts 0.5 first and then uses ucoeff plus offset.y. Both halves therefore sample
        // the same source rows. Grey input makes either weighted sum 0, plus 0.5, about 128 as a
        // byte.
        program = new SimpleProgram(vertexShader, fragmentShader);
    }

    /**
     * Its getWidth and getHeight feed u_width and u_height, so they must be the texture's real
     * pixel size for samples to land on the intended columns.
     */
    public void setInputTexture(GlTexture inputTexture) {
        this.inputTexture = inputTexture;
    }

}
