// Page actions of the HTML JMX adaptor: each one loads jmx?command=...&args=...[&array0=...]
function go(command, args, values) {
    var url = 'jmx?command=' + command + (args == null ? '' : '&args=' + encodeURIComponent(args));
    for (var i = 0; values && i < values.length; i++) {
        url += '&array' + i + '=' + encodeURIComponent(values[i]);
    }
    window.location.href = url;
}
function paramValues(form) {
    var values = [];
    for (var i = 0; i < form.elements.length; i++) {
        var e = form.elements[i];
        if (e.type == 'text' && !e.name) values.push(e.value);
    }
    return values;
}
function types(form) {
    return form.paramtypelist ? ' ' + form.paramtypelist.value : '';
}
function listMBeans(filter) { go('list', filter); }
function dumpMBean(name) { go('dump', name); }
function classConstructors(className) { go('classConstructors', className); }
function set(form) { go('attribute', form.mbname.value + ' ' + form.att.value + ' ' + form.entry.value); }
function invoke(form) { go('invoke', form.mbname.value + ' ' + form.op.value + types(form), paramValues(form)); }
function instantiate(form) { go('instantiate', form.classname.value + ' ' + form.entry.value + types(form), paramValues(form)); }
