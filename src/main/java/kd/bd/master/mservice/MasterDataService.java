/*
 * Serves material master data in two ways: it finds a material's newest version id, and it
 * switches the auxiliary-property flag for many materials at once. The version lookup reads the
 * material and its versions from cache and turns every failure into null. The bulk update loads
 * only the listed materials with their auxiliary-property fields. It changes in memory only those
 * whose flag differs from the request, then saves the changed ones in one call. Any failure there
 * is logged and rethrown as a business exception.
 */
package kd.bd.master.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.mservice.api.IMasterDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 *  基础数据 服务
 *
 */
public class MasterDataService implements IMasterDataService {

    private static final Log logger = LogFactory.getLog(MasterDataService.class);

    /**
     * Entity keys passed to the data loaders; the version entity is queried through its material
     * field.
     */
    public static final String ENTITY_MATERIAL = "bd_material";
    public static final String ENTITY_MATERIALVERSION = "bd_bomversion";

    /**
     * Field keys of the material and its auxiliary-property entry rows; entry fields are selected
     * as entry.field in the property list passed to load.
     */
    private static final String FIELD_ISUSEAUXPTY = "isuseauxpty";
    private static final String FIELD_AUXPTYENTRY = "auxptyentry";
    private static final String FIELD_AUXPTY = "auxpty";
    private static final String FIELD_ISAFFECTPLAN = "isaffectplan";
    private static final String FIELD_ISAFFECTINV = "isaffectinv";
    private static final String FIELD_ISCOMCONTROL = "iscomcontrol";
    private static final String FIELD_ISAFFECTPRICE = "isaffectprice";


    /**
     * materialId:物料ID
     * 获取物料的最新版本ID，如未启用返回空
     *
     */
    @Override
    public String getVersionByMaterial(Long materialId) {
        // Null and zero both mean no material, and the cache is not touched.
        if (materialId == null || materialId == 0L) {
            return null;
        }
        try {
            DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, ENTITY_MATERIAL, "id,isenablematerialversion");
            if (material == null || !material.getBoolean("isenablematerialversion")) {
                return null;
            }
            String orderField = "createtime desc";
            // The returned map's iteration order is relied on to follow the createtime desc sort;
            // the filter keeps versions whose material field equals this id.
            LinkedHashMap<Object, DynamicObject> materialversions = (LinkedHashMap)BusinessDataServiceHelper.loadFromCache(ENTITY_MATERIALVERSION, "id", new QFilter[]{new QFilter("material", "in", materialId)}, orderField);
            if(materialversions == null || materialversions.isEmpty()){
                return null;
            }
            // 按创建时间倒序查询，取第一个就是最新的版本
            DynamicObject materialversion = materialversions.entrySet().iterator().next().getValue();

            // Example: with versions A (older) and B (newer), the descending sort puts B first and
            // B's id is returned.
            return materialversion.getString("id");
        }catch (Exception ex){
            // Any loader failure is logged and returned as null, the same result as a material
            // without versions, so callers cannot tell the two apart.
            logger.error(ex);
            return null;
        }
    }

    /**
     * 批量更新物料的辅助属性
     * @param isUseAuxpty       是否启用辅助属性
     * @param materialAuxptyMap  key-物料id，value值是辅助属性对应关系（左边是辅助属性BaseDataId ，右边是该辅助项是否影响计划）
     */
    @SdkDeprecated
    @Override
    public void updateMaterialAuxpty(Boolean isUseAuxpty, Map<Long, Map<Long, Boolean>> materialAuxptyMap) {
        // The flag must be non-null because it chooses between the enable and disable branches; a
        // null or empty map leaves nothing to update.
        if (isUseAuxpty == null || materialAuxptyMap == null || materialAuxptyMap.isEmpty()) {
            return;
        }

        // Only materials whose ids are keys of the map are loaded; ids with no stored material are
        // silently skipped.
        QFilter materialFilter = new QFilter("id", "in", materialAuxptyMap.keySet());
        // The selected properties cover every field read or written below, including each entry
        // field, so the loaded objects carry the entry rows that get rewritten and saved.
        DynamicObject[] materials = BusinessDataServiceHelper.load(ENTITY_MATERIAL,
                FIELD_ISUSEAUXPTY + "," +
                        FIELD_AUXPTYENTRY + "." + FIELD_AUXPTY + "," +
                        FIELD_AUXPTYENTRY + "." + FIELD_ISAFFECTPLAN + "," +
                        FIELD_AUXPTYENTRY + "." + FIELD_ISAFFECTINV + "," +
                        FIELD_AUXPTYENTRY + "." + FIELD_ISCOMCONTROL + "," +
                        FIELD_AUXPTYENTRY + "." + FIELD_ISAFFECTPRICE,
                new QFilter[]{materialFilter});
        if (materials == null || materials.length == 0) {
            return;
        }

        List<DynamicObject> needUpdateMaterials = new ArrayList<>();
        for (DynamicObject material : materials) {
            Long materialId = material.getLong("id");
            // This is null when the caller mapped the id to null, and enabling then leaves the
            // entry empty.
            Map<Long, Boolean> auxptyParams = materialAuxptyMap.get(materialId);
            try {
                // Materials already in the requested state are left out of the save, so repeating
                // the same call changes nothing.
                if (isUseAuxpty) {
                    // 不启用 --> 启用
                    if (!material.getBoolean(FIELD_ISUSEAUXPTY)) {
                        material.set(FIELD_ISUSEAUXPTY, isUseAuxpty);
                        // 清空
                        DynamicObjectCollection auxptyEntry = material.getDynamicObjectCollection(FIELD_AUXPTYENTRY);
                        // Old rows are dropped before new ones are added, so the entry ends up
                        // holding exactly the supplied properties.
                        auxptyEntry.clear();
                        // 入参自定义了辅助属性设值
                        if (auxptyParams != null && !auxptyParams.isEmpty()) {
                            for (Map.Entry<Long, Boolean> entry : auxptyParams.entrySet()) {
                                // Null property ids are skipped and a null plan flag is stored as
                                // false. Example: {5:true, 7:null} gives two rows, with 5
                                // affecting plan and 7 not, and both rows affecting inventory but
                                // not control or price.
                                if (entry.getKey() == null) continue;
                                // 添加辅助属性子实体
                                DynamicObject entryRow = auxptyEntry.addNew();
                                entryRow.set(FIELD_AUXPTY, entry.getKey());
                                entryRow.set(FIELD_ISAFFECTPLAN, entry.getValue() != null ? entry.getValue() : Boolean.FALSE);
                                // 以下是默认值
                                entryRow.set(FIELD_ISAFFECTINV, Boolean.TRUE);
                                entryRow.set(FIELD_ISCOMCONTROL, Boolean.FALSE);
                                entryRow.set(FIELD_ISAFFECTPRICE, Boolean.FALSE);
                            }
                        }
                        // 添加更新集合
                        needUpdateMaterials.add(material);
                    }
                } else {
                    // 启用 --> 不启用
                    if (material.getBoolean(FIELD_ISUSEAUXPTY)) {
                        // Disabling also empties the entry, so no property rows remain on a
                        // material that no longer uses them.
                        material.set(FIELD_ISUSEAUXPTY, isUseAuxpty);
                        // 清空辅助属性子实体数据
                        DynamicObjectCollection auxptyEntry = material.getDynamicObjectCollection(FIELD_AUXPTYENTRY);
                        auxptyEntry.clear();

                        // 添加更新集合
                        needUpdateMaterials.add(material);
                    }
                }
            } catch (Exception e) {
                logger.error("更新物料[id=" + materialId + "]辅助属性失败", e);
                // A failure on one material stops the whole batch before any save, rethrown with
                // the original message.
                throw new KDBizException(e.getMessage());
            }
        }

        // When no material changed, no save call is made.
        if (needUpdateMaterials.isEmpty()) return;
        try {
            // All changed materials go to the save in a single call.
            SaveServiceHelper.save(needUpdateMaterials.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            logger.error("批量保存物料辅助属性变更失败", e);
            throw new KDBizException(e.getMessage());
        }
    }
}
