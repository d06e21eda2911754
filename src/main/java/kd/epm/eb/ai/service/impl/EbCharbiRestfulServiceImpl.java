/*
 * Serves one page of a dimension's members, or of one of its views. The model cache comes from the
 * request parameters; then the dimension, the optional view and the paging values are resolved and
 * checked before getAllMembers() is sliced into the page.
 */
package kd.epm.eb.ai.service.impl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.ai.service.EbCharbiRestfulService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The ChatBI queries of the EB application.
 */
public class EbCharbiRestfulServiceImpl implements EbCharbiRestfulService {
    /**
     * The page size used when pageSize is not given.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * modelNumber, dimNumber, viewNumber (optional: the dimension itself), pageNum (from 1) and
     * pageSize: the page's members in sequence order, with the total and whether a next page follows.
     */
    @Override
    public Map<String, Object> queryDimensionMembers(Map<String, Object> params) {
        IModelCacheHelper cache = BgmChatbiServiceImpl.modelCache(params);
        String dimNumber = BgmChatbiServiceImpl.required(params, "dimNumber");
        Dimension dimension = cache.getDimension(dimNumber);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadResFormat("维度编码不存在:%1", "EbCharbiRestfulServiceImpl_0", BgmChatbiServiceImpl.PROJECT, dimNumber));
        }
        // Both a dimension and a view are trees, so the same getAllMembers() call serves either
        // one.
        AbstractTree tree = dimension;
        String viewNumber = StringUtils.toNoEmptyString(params.get("viewNumber"));
        if (StringUtils.isNotEmpty(viewNumber)) {
            // The view is found by number among the dimension's views; an unknown number throws.
            tree = dimension.getViewList().stream().map(dimension::getView).filter(v -> viewNumber.equals(v.getNumber())).findFirst()
                    .orElseThrow(() -> new KDBizException(ResManager.loadResFormat("视图编码不存在:%1", "EbCharbiRestfulServiceImpl_1",
                            BgmChatbiServiceImpl.PROJECT, viewNumber)));
        }
        // The values are read as longs and narrowed to int; missing ones default to page 1 and
        // PAGE_SIZE.
        int pageNum = params.get("pageNum") == null ? 1 : IDUtils.toLong(params.get("pageNum")).intValue();
        int pageSize = params.get("pageSize") == null ? PAGE_SIZE : IDUtils.toLong(params.get("pageSize")).intValue();
        if (pageNum < 1 || pageSize < 1) {
            throw new KDBizException(ResManager.loadKDString("分页参数不正确", "EbCharbiRestfulServiceImpl_2", BgmChatbiServiceImpl.PROJECT));
        }
        List<Member> members = tree.getAllMembers();
        Map<String, Object> result = BgmChatbiServiceImpl.single("total", members.size());
        result.put("pageNum", pageNum);
        result.put("pageSize", pageSize);
        // The product is taken in long so that large values do not overflow. With 250 members and
        // a page size of 100, page 2 gives 200 < 250, so true, and page 3 gives 300 < 250, so
        // false; page 3 then holds members 201 to 250. A page past the end gives an empty list,
        // with the total still set.
        result.put("hasNextPage", (long) pageNum * pageSize < members.size());
        result.put("members", members.stream().skip((long) (pageNum - 1) * pageSize).limit(pageSize)
                .map(m -> BgmChatbiServiceImpl.member(dimension, m)).collect(Collectors.toList()));
        return result;
    }
}
