/*
 * Runs controller work supplied as a Supplier and turns its outcome into a CustomApiResult,
 * logging under a group number given at construction. baseResult and run return the supplied value
 * as it is. objectResult and arrayResult first convert it to a Map or a List with
 * JsonUtils.convertValueNonNullAndBlank. Any Throwable becomes a failed result whose code is the
 * group number and whose message comes from ThrowableUtils. In every case a finally block logs the
 * current user name and the input params after the output or error has been logged.
 */
package kd.epm.eb.service.openapi.helper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ThrowableUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ControllerHelper {

  private static final Log log = LogFactory.getLog(ControllerHelper.class);

  /**
   * Type references are built once and reused for every conversion.
   */
  private static final TypeReference<Map<String, Object>> MAP_TYPE_REF =
      new TypeReference<Map<String, Object>>() {};

  private static final TypeReference<List<?>> LIST_TYPE_REF = new TypeReference<List<?>>() {};

  /**
   * Serves both as the log group passed to EpmLogUtils and as the error code of failed results.
   */
  private final String groupNumberString;

  public ControllerHelper(String groupNumberString) {
    this.groupNumberString = groupNumberString;
  }

  /**
   * BaseResult返回
   */
  public <INPUT, OUTPUT> CustomApiResult<OUTPUT> baseResult(String keyString, INPUT params,
      Supplier<OUTPUT> supplier) {
    try {
      // The output is logged, without the user name, before it is wrapped, because log returns its
      // argument unchanged.
      return CustomApiResult.success(log(keyString, supplier.get()));
    } catch (Throwable e) {
      log.error(groupNumberString + "[" + keyString + "][" + "ERROR" + "]", e);
      return CustomApiResult.fail(groupNumberString, ThrowableUtils.getMessageString(e));
    } finally {
      // Runs on success and failure alike, so the input is always logged together with the user
      // name.
      Inner.log(groupNumberString, keyString, true, params);
    }
  }

  /**
   * 返回map的结构
   */
  public <INPUT, OUTPUT> CustomApiResult<Map<String, Object>> objectResult(String keyString,
      INPUT params, Supplier<OUTPUT> supplier) {
    try {
      // The conversion happens inside the try block, so a conversion failure also becomes a failed
      // result.
      return CustomApiResult.success(log(keyString, getDataMap(supplier.get())));
    } catch (Throwable e) {
      log.error(groupNumberString + "[" + keyString + "][" + "ERROR" + "]", e);
      return CustomApiResult.fail(groupNumberString, ThrowableUtils.getMessageString(e));
    } finally {
      Inner.log(groupNumberString, keyString, true, params);
    }
  }

  public <INPUT, OUTPUT> CustomApiResult<List<?>> arrayResult(String keyString,
      INPUT params, Supplier<OUTPUT> supplier) {
    try {
      return CustomApiResult.success(log(keyString, getDataList(supplier.get())));
    } catch (Throwable e) {
      log.error(groupNumberString + "[" + keyString + "][" + "ERROR" + "]", e);
      return CustomApiResult.fail(groupNumberString, ThrowableUtils.getMessageString(e));
    } finally {
      Inner.log(groupNumberString, keyString, true, params);
    }
  }

  /**
   * Behaves exactly like baseResult.
   */
  @Deprecated
  public <INPUT, OUTPUT> CustomApiResult<OUTPUT> run(String keyString, INPUT params,
      Supplier<OUTPUT> supplier) {
    try {
      return CustomApiResult.success(log(keyString, supplier.get()));
    } catch (Throwable e) {
      log.error(groupNumberString + "[" + keyString + "][" + "ERROR" + "]", e);
      return CustomApiResult.fail(groupNumberString, ThrowableUtils.getMessageString(e));
    } finally {
      Inner.log(groupNumberString, keyString, true, params);
    }
  }

  public static <T> Map<String, Object> getDataMap(T t) {
    return JsonUtils.convertValueNonNullAndBlank(t, MAP_TYPE_REF);
  }

  public static <T> List<?> getDataList(T t) {
    return JsonUtils.convertValueNonNullAndBlank(t, LIST_TYPE_REF);
  }

  /**
   * Returns its argument so it can wrap an expression inline.
   */
  public <T> T log(String keyString, T t) {
    Inner.log(groupNumberString, keyString, false, t);
    return t;
  }

  private static class Inner {

    /**
     * Called with a single value, the varargs array holds just that value.
     */
    private static void log(String groupNumberString, String keyString,
        boolean logUserInfoBoolan, Object... objectArray) {
      if (logUserInfoBoolan) {
        // Wraps the request user name in a one-item list and passes it to the public overload as
        // the inner list.
        log(groupNumberString, keyString,
            Lists.<Object>newArrayList(RequestContext.get().getUserName()), objectArray);
      } else {
        log(groupNumberString, keyString, null, objectArray);
      }
    }

    /**
     * 日志的对象类如果是object就拼json，如果是String或者null直接log日志
     * 
     * @param groupNumberString 业务编码
     * @param keyString 标识
     * @param innerObjectList 要log的对象列表
     */
    public static void log(String groupNumberString, String keyString,
        List<Object> innerObjectList, Object... objectArray) {

      // User info entries are logged first and the objects after them.
      log(groupNumberString, keyString, innerObjectList);

      log(groupNumberString, keyString, objectArray);
    }



    private static void log(String groupNumberString, String keyString,
        List<Object> innerObjectList) {
      // A null list, as passed when no user info is requested, logs nothing.
      if (CollectionUtils.isEmpty(innerObjectList)) {
        return;
      }

      for (Object object : innerObjectList) {

        // Nulls and Strings are passed straight through, and other objects are serialized to JSON.
        // Both are handed over as suppliers, so the text is built only if the supplier is called.
        if (object == null || object instanceof String) {
          EpmLogUtils.logWhenEnable(groupNumberString, keyString, () -> (String) object);
        } else {
          EpmLogUtils.logWhenEnable(groupNumberString, keyString,
              () -> JsonUtils.getJsonString(object));
        }
      }
    }

    private static void log(String groupNumberString, String keyString, Object[] objectArray) {
      // A null or empty array logs nothing.
      if (ArrayUtils.isEmpty(objectArray)) {
        return;
      }

      for (Object object : objectArray) {

        if (object == null || object instanceof String) {
          EpmLogUtils.logWhenEnable(groupNumberString, keyString, () -> (String) object);
        } else {
          EpmLogUtils.logWhenEnable(groupNumberString, keyString,
              () -> JsonUtils.getJsonString(object));
        }
      }
    }

  }

}
