/*
 * Registers the plugin name "AgendaPushSession" with the bridge, so the web layer finds it.
 */
package com.teltarel.agendadigital;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AgendaPushSession")
public class AgendaPushSessionPlugin extends Plugin {
}
