// Stand-in for the planning base platform's SPI: a model's templates and template catalogs.
package kd.epm.epbs.mservice;

import java.util.List;
import java.util.Map;

public interface ISemanticService {
    List<Map<String, Object>> getTemplateData(long modelId);

    List<Map<String, Object>> getTemplateCatalogData(long modelId);
}
