package kd.bd.master.mservice.api;

/**
 * 图片服务接口
 */
public interface ImageService {

    /**
     * 图片文件服务中的图片转为 Base64 字符串，文件不存在时返回空
     */
    String getImageEncoder(String path);
}
