// Script shared by the forms of the static protocol types; the build puts it into each package.
// Keep it ASCII (the package is read with the platform charset): umlauts as \u escapes.
function formFields() {
	return document.querySelectorAll('input[name], select[name], textarea[name]');
}

function formField(name) {
	return document.getElementsByName(name)[0];
}

function init() {
	var list = formFields();
	for (var i = 0; i < list.length; i++) {
		list[i].addEventListener('change', function() {
			this.classList.remove('error');
		});
	}
}

function replaceDateFields() {
	var list = document.querySelectorAll('input.date');
	for (var i = 0; i < list.length; i++) {
		list[i].placeholder = 'TT.MM.JJJJ';
		list[i].maxLength = 10;
	}
}

// lines name:value, value URL-encoded
function setValues(s) {
	var lines = s.split('\n');
	for (var i = 0; i < lines.length; i++) {
		var pos = lines[i].indexOf(':');
		var field = pos > 0 ? formField(lines[i].substring(0, pos)) : null;
		if (!field) {
			continue;
		}
		var value = lines[i].substring(pos + 1).replace(/\+/g, ' ');
		try {
			value = decodeURIComponent(value);
		} catch (e) {
			// not encoded: keep the text
		}
		if (field.type == 'checkbox') {
			field.checked = value == 'true';
		} else {
			field.value = value;
		}
	}
}

// every field as a line name:value (URL-encoded), each line ending in \n
function transfer() {
	var s = '';
	var list = formFields();
	for (var i = 0; i < list.length; i++) {
		var value = list[i].type == 'checkbox' ? String(list[i].checked) : list[i].value;
		s += list[i].name + ':' + encodeURIComponent(value) + '\n';
	}
	return s;
}

function clearErrors() {
	var list = document.querySelectorAll('.error');
	for (var i = 0; i < list.length; i++) {
		list[i].classList.remove('error');
		list[i].removeAttribute('title');
	}
	var messages = document.querySelectorAll('.errmsg');
	for (var j = 0; j < messages.length; j++) {
		messages[j].parentNode.removeChild(messages[j]);
	}
}

// what the page itself can tell: date fields must read TT.MM.JJJJ
function technicalValidate() {
	var ok = true;
	var list = document.querySelectorAll('input.date');
	for (var i = 0; i < list.length; i++) {
		if (list[i].value != '' && !/^\d\d\.\d\d\.\d\d\d\d$/.test(list[i].value)) {
			setError(list[i].name, 'Datum als TT.MM.JJJJ');
			ok = false;
		}
	}
	return ok;
}

function setError(name, message) {
	var field = formField(name);
	if (!field) {
		return;
	}
	field.classList.add('error');
	field.title = message;
	var span = document.getElementById('err_' + name);
	if (!span) {
		span = document.createElement('span');
		span.id = 'err_' + name;
		span.className = 'errmsg';
		field.parentNode.appendChild(span);
	}
	span.textContent = message;
}
