/*
 * Receiver contract for Consul results, with one method per kind of fetched data. Only
 * fetchedService takes a nullable value; every other method requires a non-null result.
 */
package com.obvotec.agylia.agylia.Service.ConfigServices

import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.TaskService

interface ConsulServiceCallback {
  fun fetchedService(services: List<ApplicationService>?)
  fun fetchedTheme(theme: ApplicationTheme)
  fun fetchedConfig(config: ApplicationConfig)
  fun fetchedScope(scope: ApplicationScope)
  fun fetchedTaskService(service: TaskService)
}
