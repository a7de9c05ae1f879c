/* The ajax helper ScriptView serves: posts a form or data to a transaction (.do) and hands the answer to a
   callback. The header PE-AJAX makes a validation error come back as the validationError view (its message
   as text); PE-ENCODING names the charset the data is sent in (EncodingFilter). */
var PEAjax = {
  encode: function (data) {
    var parts = [];
    for (var name in data) {
      if (data.hasOwnProperty(name)) {
        parts.push(encodeURIComponent(name) + "=" + encodeURIComponent(data[name]));
      }
    }
    return parts.join("&");
  },
  formData: function (form) {
    var data = {};
    for (var i = 0; i < form.elements.length; i++) {
      var e = form.elements[i];
      if (e.name && !e.disabled && ((e.type != "checkbox" && e.type != "radio") || e.checked)) {
        data[e.name] = e.value;
      }
    }
    return data;
  },
  post: function (url, data, callback) {
    var xhr = new XMLHttpRequest();
    xhr.open("POST", url, true);
    xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    xhr.setRequestHeader("PE-AJAX", "true");
    xhr.setRequestHeader("PE-ENCODING", "UTF-8");
    xhr.onreadystatechange = function () {
      if (xhr.readyState == 4) {
        callback(xhr.status, xhr.responseText);
      }
    };
    xhr.send(PEAjax.encode(data));
  },
  submit: function (form, callback) {
    PEAjax.post(form.action, PEAjax.formData(form), callback);
    return false;
  }
};
