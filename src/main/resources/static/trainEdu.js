// 培训教育页面共用：调用 JSON 接口并读取 Result，绘制表格与分页
const base = '/platform/trainEdu/';

function $(id) {
    return document.getElementById(id);
}

// data: 普通对象（表单参数）或 FormData（文件上传）；Result.code 为 0 时把 data 交给 done
function api(url, data, done) {
    fetch(base + url, {
        method: 'POST',
        headers: {'X-Requested-With': 'XMLHttpRequest'},
        body: data instanceof FormData ? data : new URLSearchParams(data || {})
    }).then(r => r.json()).then(re => {
        if (re.code === 0) {
            (done || (() => {}))(re.data);
        } else {
            alert(re.msg || '操作失败');
        }
    });
}

// cols: [[表头, 字段名或 row => 值]]；buttons: [[按钮文字, row => {}]]
function fill(tableId, rows, cols, buttons) {
    const table = $(tableId);
    table.innerHTML = '<tr>' + cols.map(c => '<th>' + c[0] + '</th>').join('') + (buttons ? '<th></th>' : '') + '</tr>';
    (rows || []).forEach(row => {
        const tr = table.insertRow();
        cols.forEach(c => tr.insertCell().textContent = (typeof c[1] === 'function' ? c[1](row) : row[c[1]]) ?? '');
        const td = buttons ? tr.insertCell() : null;
        (buttons || []).forEach(b => {
            const button = document.createElement('button');
            button.textContent = b[0];
            button.onclick = () => b[1](row);
            td.appendChild(button);
        });
    });
}

// page: Pagination；load(pageNumber) 重新查询
function pager(id, page, load) {
    const el = $(id);
    el.innerHTML = '第 ' + page.pageNo + ' / ' + Math.max(page.totalPage, 1) + ' 页，共 ' + page.totalCount + ' 条 ';
    [['上一页', page.pageNo - 1], ['下一页', page.pageNo + 1]].forEach(p => {
        const button = document.createElement('button');
        button.textContent = p[0];
        button.disabled = p[1] < 1 || p[1] > page.totalPage;
        button.onclick = () => load(p[1]);
        el.appendChild(button);
    });
}

// 下拉框选项：rows 中取 value 与 text 字段，first 为空选项的文字
function options(selectId, rows, value, text, first) {
    const select = $(selectId);
    select.length = 0;
    if (first !== undefined) {
        select.add(new Option(first, ''));
    }
    rows.forEach(r => select.add(new Option(r[text], r[value])));
}

// 表单转为对象
function formObject(formId) {
    return Object.fromEntries(new FormData($(formId)));
}

// 把一行数据填入表单以便编辑
function edit(formId, row) {
    for (const el of $(formId).elements) {
        if (el.name && el.type !== 'file') {
            el.value = row[el.name] ?? '';
        }
    }
}

// 清空表单（含隐藏的 id）以便新建
function resetForm(formId) {
    $(formId).reset();
    $(formId).elements.id.value = '';
}
