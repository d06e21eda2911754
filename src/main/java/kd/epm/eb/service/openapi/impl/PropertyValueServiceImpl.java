/*
 * Adds custom property values and renames existing ones through an open API, with each call keyed
 * by a parameter map. Both `add` and `update` first run the same null checks. They then resolve
 * the target property through model, dimension and property lookups, check the caller's permission
 * on the model, and write records of the property value entity. On success they bump the member
 * property cache version of the model. The V3 methods call `add` or `update` and turn their string
 * results or any thrown error into an `MsResult`.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.entity.MsResult;
import kd.epm.eb.service.openapi.member.PropertyValueService;
import kd.epm.eb.service.openapi.utils.PermCheckUtils;

public class PropertyValueServiceImpl implements PropertyValueService {

	/**
	 * Entity name of property value records, used by every query, load and save in this class.
	 */
	private static final String PROPERTITYVALUE_FORM = "eb_custompropertyvalue";

	public static final Log log = LogFactory.getLog(AbstractImpl.class);
	
	/**
	 * All six keys must be present for both add and update, but only null is rejected, so empty
	 * strings pass; values are later cast to String, so a non-String value fails there with a
	 * ClassCastException.
	 */
	private void checkParams(Map<String, Object> params) {
		if(params == null) {
			throw new KDBizException("params is null");
		}
		if(params.get("modelNumber")== null) {
			throw new KDBizException("param modelId is null");
		}
		if(params.get("dimensionNumber")== null) {
			throw new KDBizException("param dimensionNumber is null");
		}
		if(params.get("propertyNumber")== null) {
			throw new KDBizException("param propertyNumber is null");
		}
		if(params.get("number")== null) {
			throw new KDBizException("param number is null");
		}
		if(params.get("name")== null) {
			throw new KDBizException("param name is null");
		}
	}
	
	/**
	 * Each lookup is scoped by the id found in the step before: model by shownumber, then
	 * dimension within the model, then property within model and dimension; the first missing one
	 * throws.
	 */
	private DynamicObject getProperty(Map<String, Object> params) {
		String modelNumber = (String) params.get("modelNumber");
		DynamicObject model = BusinessDataServiceHelper.loadSingle("epm_model", "id,number", new QFilter[] { new QFilter("shownumber", "=", modelNumber) });
		if(model == null) {
			throw new KDBizException("model is not exists");
		}
		// Runs as soon as the model is found, so a caller without permission is stopped before the
		// dimension or property is looked up.
		PermCheckUtils.checkPermissionForDimMemberApi(model.getLong("id"), "4715a0df000000ac");
		DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension", "id,number,issysdimension",
				new QFilter[] { 
				new QFilter("model", "=", model.getLong("id")),
				new QFilter("number", "=", params.get("dimensionNumber"))});
		if (dimension == null) {
			throw new KDBizException("dimension is not exists");
		}
		String dimNumber = dimension.getString("number");
		// System dimensions are rejected unless they are Entity, InternalCompany or AuditTrail;
		// non-system dimensions always pass.
		if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber)
				&& !SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)
				&& !SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
			if(dimension.getBoolean("issysdimension")) {
				throw new KDBizException("this dimension not support property");
			}
		}
		QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
		qFilter.and(new QFilter("dimension", "=", dimension.getLong("id")));
		qFilter.and(new QFilter("number", "=", params.get("propertyNumber")));
		// `model` is loaded alongside `id` because callers read `model.id` from this object to
		// bump the cache version.
		DynamicObject property = BusinessDataServiceHelper.loadSingle("eb_customproperty", "id,model", qFilter.toArray());
		if(property == null) {
			throw new KDBizException("property is not exists");
		}
		return property;
	}
	
	@Override
	public String add(Map<String, Object> params) {
		LogStats stats = new LogStats("budget-api-log:");
		stats.addInfo("begin-PropertyService-add.");
		try {
			checkParams(params);
			DynamicObject property = getProperty(params);
			long propertyId = property.getLong("id");
			String number = (String) params.get("number");
			// Rejects the number before any uniqueness query when the format check fails.
			if (!CheckStringsUtil.checkAllowNumStartForCustonProperty(number)) {
				throw new KDBizException(ResManager.loadKDString("属性值编码只能包含半角数字和半角字母，请重新输入。",
						"CustomPropertySetPlugin_13", "epm-eb-formplugin"));
			}
			// Number and name must each be unique among values of this property only; the same
			// number may exist under another property.
			if (QueryServiceHelper.exists(PROPERTITYVALUE_FORM, new QFilter[] { new QFilter("property", "=", propertyId), new QFilter("number", "=", number) })) {
				throw new KDBizException("number is already exists");
			}

			String name = (String) params.get("name");
			if (QueryServiceHelper.exists(PROPERTITYVALUE_FORM, new QFilter[] { new QFilter("property", "=", propertyId), new QFilter("name", "=", name) })) {
				throw new KDBizException("name is already exists");
			}

			// New values go after the current highest `dseq`: with existing 1, 2 and 5, the
			// descending query limited to one row returns 5 and the new value gets 6. With no
			// existing values the default 1 is used, so the first value gets 2.
			int dseq = 1;
			DynamicObjectCollection list = QueryServiceHelper.query(PROPERTITYVALUE_FORM, "dseq", new QFilter[] { new QFilter("property", "=", propertyId)}, "dseq desc", 1);
			if (list != null && !list.isEmpty()) {
				dseq = list.get(0).getInt("dseq");
			}
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(PROPERTITYVALUE_FORM);
			// The id is set here rather than left to the save, so the record is written with a
			// known global id.
			dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
			dynamicObject.set("number", number);
			dynamicObject.set("name", name);
			dynamicObject.set("source", "0");
			dynamicObject.set("property", propertyId);

			Long userId = UserUtils.getUserId();
			dynamicObject.set("creater", userId);
			dynamicObject.set("modifier", userId);
			Date now = TimeServiceHelper.now();
			dynamicObject.set("createdate", now);
			dynamicObject.set("modifydate", now);
			dynamicObject.set("dseq", dseq + 1);

			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			// Bumping the model's version makes cached member properties of this model stale, so
			// readers reload them with the new value.
			MemberPropCacheService.updateVersion(property.getLong("model.id"));
			return "add success";
		} finally {
			// Runs on success and on every thrown validation error, so each call logs its begin
			// and end marks.
			stats.addInfo("end-PropertyService-add.");
			log.info(stats.toString());
		}
	}

	@Override
	public String update(Map<String, Object> params) {
		LogStats stats = new LogStats("budget-api-log:");
		stats.addInfo("begin-PropertyService-update.");
		try {
			checkParams(params);
			DynamicObject property = getProperty(params);
			long propertyId = property.getLong("id");
			String number = (String) params.get("number");
			QFilter qFilter = new QFilter("property", "=", propertyId);
			qFilter.and(new QFilter("number", "=", number));
			// Only `name` is loaded, and only `name` is set and saved back.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(PROPERTITYVALUE_FORM, "name", qFilter.toArray());
			if(dynamicObject == null) {
				throw new KDBizException("number is not exists");
			}
			String name = (String) params.get("name");
			// The `number !=` filter excludes the record being updated, so resubmitting its
			// current name does not count as a clash.
			QFilter[] qFilters = new QFilter[] {
					new QFilter("property", "=", propertyId), 
					new QFilter("name", "=", name),
					new QFilter("number", "!=", number)};
			if (QueryServiceHelper.exists(PROPERTITYVALUE_FORM, qFilters)) {
				throw new KDBizException("name is already exists");
			}
			dynamicObject.set("name", name);
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			MemberPropCacheService.updateVersion(property.getLong("model.id"));
			return "update success";
		} finally {
			stats.addInfo("end-PropertyService-update.");
			log.info(stats.toString());
		}
	}

	@Override
	public MsResult updateV3(Map<String, Object> params) {
		try {
			String update = update(params);
			if("update success".equals(update)){
				return new MsResult(true, "update success");
			}
			return new MsResult(false,null,"fail", "500");

		}catch (Throwable e){
			log.error("PropertyValueServiceImpl updateV3 error",e);
			return new MsResult(false,null,
					e.getMessage(), "500");
		}
	}

	@Override
	public MsResult addV3(Map<String, Object> params) {
		try {
			String add = add(params);
			if("add success".equals(add)){
				return new MsResult(true, "add success");
			}
			return new MsResult(false, null,"fail", "500");
		}catch (Throwable e){
			log.error("PropertyValueServiceImpl addV3 error",e);
			return new MsResult(false,null, e.getMessage(),"500");
		}
	}
}
