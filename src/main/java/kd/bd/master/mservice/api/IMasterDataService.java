package kd.bd.master.mservice.api;

import java.util.Map;

/**
 * 基础数据 服务接口
 */
public interface IMasterDataService {

    /**
     * 获取物料的最新版本ID，如未启用返回空
     */
    String getVersionByMaterial(Long materialId);

    /**
     * 批量更新物料的辅助属性
     */
    void updateMaterialAuxpty(Boolean isUseAuxpty, Map<Long, Map<Long, Boolean>> materialAuxptyMap);
}
